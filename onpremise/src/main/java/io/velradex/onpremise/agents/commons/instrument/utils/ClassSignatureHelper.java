package io.velradex.onpremise.agents.commons.instrument.utils;

import io.velradex.onpremise.agents.commons.instrument.types.AnnotationInfo;
import io.velradex.onpremise.agents.commons.instrument.types.ClassSignature;

public class ClassSignatureHelper {

	public static boolean hasClassAnnotation(ClassSignature classSignature, String annotationName) {
		for (AnnotationInfo annotationInfo : classSignature.getAnnotations()) {
			// Substring match, so "Test" also matches any annotation whose name merely contains
			// it.
			if (annotationInfo.getName().contains(annotationName)) {
				return true;
			}
		}
		return false;
	}
}
