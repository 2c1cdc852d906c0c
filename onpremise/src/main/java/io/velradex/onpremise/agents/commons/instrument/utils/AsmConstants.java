/*
 * Holds a single constant that names the ASM API level, set to ASM9.
 */
package io.velradex.onpremise.agents.commons.instrument.utils;

import io.velradex.dependencies.org.objectweb.asm.Opcodes;
import lombok.experimental.UtilityClass;

@UtilityClass
public final class AsmConstants
{
	/**
	 * Lombok's UtilityClass makes this field static, so callers read AsmConstants.ASM_VERSION.
	 */
	public final int ASM_VERSION = Opcodes.ASM9;
}
