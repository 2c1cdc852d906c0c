/*
 * Builds a ClassSignature with MD5 hashes for a class and its methods by acting as an ASM
 * ClassVisitor. Class-level events go into two printers: one records the whole class, and one
 * records only the header, class annotations and fields, which are later used as a prefix for
 * constructor hashes. On the first visitMethod, annotations are gathered and the Kotlin metadata
 * and method filters are set up, because by then the class header, annotations and attributes have
 * all been seen. Each kept method gets a MethodHashVisitor, which may be wrapped to gather probes
 * and lines into lists shared by all methods. visitEnd hashes everything, drops filtered methods
 * and attaches the rest to the signature.
 */
package io.velradex.onpremise.agents.commons.instrument.visitors;

import io.velradex.dependencies.org.objectweb.asm.AnnotationVisitor;
import io.velradex.dependencies.org.objectweb.asm.Attribute;
import io.velradex.dependencies.org.objectweb.asm.ClassVisitor;
import io.velradex.dependencies.org.objectweb.asm.FieldVisitor;
import io.velradex.dependencies.org.objectweb.asm.MethodVisitor;
import io.velradex.dependencies.org.objectweb.asm.Opcodes;
import io.velradex.dependencies.org.objectweb.asm.util.Printer;
import io.velradex.dependencies.org.objectweb.asm.util.TraceAnnotationVisitor;
import io.velradex.dependencies.org.objectweb.asm.util.TraceFieldVisitor;
import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.commons.instrument.types.AnnotationInfo;
import io.velradex.onpremise.agents.commons.instrument.types.ClassSignature;
import io.velradex.onpremise.agents.commons.instrument.types.LineSignature;
import io.velradex.onpremise.agents.commons.instrument.types.MethodSignature;
import io.velradex.onpremise.agents.commons.instrument.types.Probe;
import io.velradex.onpremise.agents.commons.instrument.types.SourceLanguage;
import io.velradex.onpremise.agents.commons.instrument.utils.ClassSignatureFactory;
import io.velradex.onpremise.agents.commons.instrument.utils.HashingUtils;
import io.velradex.onpremise.agents.commons.instrument.utils.MethodHashingStringNotifier;
import io.velradex.onpremise.agents.commons.instrument.utils.VelraDexTextifier;
import io.velradex.onpremise.agents.infra.logging.Level;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.logging.LogLevelToStringFormatter;
import io.velradex.onpremise.agents.instrument.filters.MethodSignatureExcludeFilter;
import io.velradex.onpremise.agents.instrument.filters.SkipMethodVisitFilters;
import lombok.Getter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ClassHashVisitor extends ClassVisitor {

    private static Logger LOG = LogFactory.getLogger(ClassHashVisitor.class);

    private static final String ASPECTJ_PACKAGE_PREFIX = "org.aspectj";

    @Getter
    private ClassSignature classSignature;

    @Getter
    private HashMap<String, MethodHashVisitor> methodVisitors = new HashMap<String, MethodHashVisitor>();

    /**
     * Filled as each class annotation is visited, but only turned into AnnotationInfo entries on
     * the first visitMethod, once their values are complete.
     */
    private List<AnnotationInfoNode> annotationNodes = new ArrayList<AnnotationInfoNode>();

    /**
     * Gets the full class text (header, source, outer and inner classes, annotations, attributes,
     * fields, method headers); its string is hashed into the class hash.
     */
    private Printer textifier;

    /**
     * Gets only the header, class annotations and fields; its text is put in front of each
     * constructor's own text, so a field change also changes every constructor hash.
     */
    private Printer constructorsTextifier;

    private ClassSignatureFactory.SignatureConfiguration signatureConfiguration;

    /**
     * Shared by reference with every MethodInformationVisitor this class creates, so all methods
     * append to one list.
     */
    private final ArrayList<Probe> probes = new ArrayList<>();
    private final ArrayList<LineSignature> lines = new ArrayList<>();

    /**
     * Guards initClassMetadata so annotations are gathered and filters are built once per class.
     */
    private boolean annotationsCollected = false;

    private KotlinMetadataExtractor.KotlinMetadata kotlinMetadata;

    private SkipMethodVisitFilters.SkipMethodVisitFilter internalMethodExcludeFilter;

    private MethodSignatureExcludeFilter methodExcludeFilter;

    private MethodSignatureExcludeFilter.CustomExcludeMethodFilter customExcludeMethodFilter;

    private final HashingUtils hashingUtils;

    /**
     * Set by visitAttribute; ASM delivers class attributes before methods, so it is final by the
     * time the skip filter is chosen.
     */
    private boolean aspectJAttributesPresent;

    public ClassHashVisitor(ClassSignatureFactory.SignatureConfiguration signatureConfiguration) {
        // No custom exclude filter; a fresh HashingUtils.
        this(signatureConfiguration, null, new HashingUtils());
    }

    public ClassHashVisitor(ClassSignatureFactory.SignatureConfiguration signatureConfiguration, MethodSignatureExcludeFilter.CustomExcludeMethodFilter customExcludeMethodFilter, HashingUtils hashingUtils) {
        super(Opcodes.ASM9);
        this.signatureConfiguration = signatureConfiguration;

        textifier = new VelraDexTextifier(signatureConfiguration.getType());
        constructorsTextifier = new VelraDexTextifier(signatureConfiguration.getType());

        this.customExcludeMethodFilter = customExcludeMethodFilter;

        this.hashingUtils = hashingUtils;
    }

    @Override
    public void visit(int version, int access, final String name,
                      final String signature, final String superName,
                      final String[] interfaces) {
        // Created first because visitSource, visitMethod and visitEnd all write into it; ASM
        // always calls visit before the others.
        classSignature = new ClassSignature(access, name, superName, interfaces);

        textifier.visit(version, access, name, signature, superName, interfaces);
        constructorsTextifier.visit(version, access, name, signature, superName, interfaces);
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitSource(final String sourceFile, final String debug) {
        classSignature.setSourceFile(sourceFile);
        textifier.visitSource(sourceFile, debug);
        super.visitSource(sourceFile, debug);
    }

    @Override
    public void visitOuterClass(final String owner, final String name,
                                final String desc) {
        textifier.visitOuterClass(owner, name, desc);
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public AnnotationVisitor visitAnnotation(final String desc,
                                             final boolean visible) {
        Printer printer = textifier.visitClassAnnotation(desc, visible);
        // Both printers record the annotation, but only the constructors printer's child is handed
        // to the trace visitor, which also fills the node with the annotation's values.
        printer = constructorsTextifier.visitClassAnnotation(desc, visible);

        AnnotationInfoNode node = new AnnotationInfoNode(desc);
        annotationNodes.add(node);

        return new TraceAnnotationVisitor(node, printer);
    }

    @Override
    public void visitAttribute(final Attribute attr) {
        // Checked before printing so the AspectJ flag is set for any attribute type naming the
        // AspectJ package.
        handleAspectJAttributes(attr);

        textifier.visitClassAttribute(attr);

        super.visitAttribute(attr);
    }

    @Override
    public void visitInnerClass(final String name, final String outerName,
                                final String innerName, final int access) {
        textifier.visitInnerClass(name, outerName, innerName, access);
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public FieldVisitor visitField(final int access, final String name,
                                   final String desc, final String signature, final Object value) {
        Printer printer = textifier.visitField(access, name, desc, signature, value);
        // As with annotations, the field's contents reach only the printer returned by
        // constructorsTextifier.
        printer = constructorsTextifier.visitField(access, name, desc, signature, value);

        return new TraceFieldVisitor(printer);
    }

    public ArrayList<Probe> getProbes() {
        return probes;
    }

    public ArrayList<LineSignature> getLines() {
        return lines;
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name,
                                     final String desc, final String signature, final String[] exceptions) {

        // Safe to build metadata here: class annotations and attributes precede methods in ASM's
        // visit order.
        initClassMetadata();
        // Returning null makes ASM skip the method entirely: no hash visitor, no entry in
        // methodVisitors and no header in the class text.
        if (internalMethodExcludeFilter.match(classSignature.getClassName(), access, name)) {
            return null;
        }

        // Only the header enters the class text; the body is recorded by the method's own visitor.
        textifier.visitMethod(access, name, desc, signature, exceptions);

        String className = ClassVisitorHelper.slashToDot(classSignature.getClassName());
        // The current map size serves as a running index, so the first kept method gets 0, the
        // second 1, and so on; an equal element id would replace an earlier entry.
        MethodHashVisitor mhv = new MethodHashVisitor(signatureConfiguration.getType(), access, className, name, methodVisitors.size(), desc, Arrays.toString(exceptions), kotlinMetadata);
        methodVisitors.put(mhv.getElementId(), mhv);

        // Line coverage or getter/setter detection needs more than hashing, so the hash visitor is
        // wrapped and fed the shared probe and line lists.
        if (shouldCollectMethodInformation()) {
            return new MethodInformationVisitor(access, name, desc, signature, exceptions, mhv, probes, lines, signatureConfiguration);
        }

        return mhv;
    }

    private boolean shouldCollectMethodInformation() {
        return signatureConfiguration.isWithLineCoverage() || signatureConfiguration.isWithGettersSetters();
    }

    @Override
    public void visitEnd() {

        /*
         * Hash the class and its constructors, then hash each method that passes
         * the exclude filter and add it to the class signature.
         */
        textifier.visitClassEnd();

        // Left null when signature scanning is off; setMethodHash is only reached with scanning
        // on, so the prefix is never null there.
        String ctorAsString = null;

        if (signatureConfiguration.isScanSignature()) {
            setClassHash();
            ctorAsString = hashingUtils.buildHashString(constructorsTextifier);
        }

        // HashMap order, so methods are added to the signature in no fixed order.
        for (MethodHashVisitor mhv : methodVisitors.values()) {
            MethodSignature mSig = mhv.getMethodSignature();
            // An excluded method is neither hashed nor added, yet its header is already part of
            // the class text and class hash.
            if (methodExcludeFilter.match(mSig)) {
                LOG.debug("skipped '{}.{}'", mSig.getClassName(), mSig.getName());

                continue;
            }

            if (signatureConfiguration.isScanSignature()) {
                setMethodHash(mhv, ctorAsString);
            }

            classSignature.addMethod(mSig);
        }

        classSignature.setLines(lines);

        LOG.trace("Collected: \nclass: '{}'\nmethods:{}lines:{}",
                classSignature.getClassName(),
                LogLevelToStringFormatter.toString(Level.TRACE, classSignature.getMethods()),
                LogLevelToStringFormatter.toString(Level.TRACE, classSignature.getLines()));

        // Releases the method visitors; getMethodVisitors returns null afterwards, so this visitor
        // is meant for one class.
        methodVisitors = null;
        classSignature.updateRelativePath();
        TestClassDetector.detect(classSignature);

        super.visitEnd();
    }


    private void setClassHash() {
        // MD5 over the full class text, which includes excluded methods' headers and all fields.
        String classAsString = hashingUtils.buildHashString(textifier);

        LOG.trace("########################### Class: " + classSignature.getClassName() + ")");
        classSignature.setHash(hashingUtils.toMD5(classAsString));

        LOG.trace("Class as string:" + System.lineSeparator() + "'" + classAsString + "'");
        LOG.trace("Class hashcode: '" + classSignature.getHash() + "'");
    }


    private void setMethodHash(MethodHashVisitor mhv, String ctorAsString) {
        MethodSignature mSig = mhv.getMethodSignature();
        String stringForHashing = hashingUtils.buildHashString(mhv.getTextifier());
        // Example: a constructor is hashed as constructor-printer text plus its own text, while a
        // plain method uses its own text only.
        if (mSig.isConstructor()) {
            stringForHashing = ctorAsString + stringForHashing;
        }
        mSig.setHash(hashingUtils.toMD5(stringForHashing));

        // Sends the exact pre-hash string along with the signature for inspection.
        MethodHashingStringNotifier.notifyCockpitWithHashingString(mSig, stringForHashing);

        LOG.trace("Adding method - name:'{}', hashcode:'{}'", mSig.getName(), mSig.getHash());
        LOG.trace("Method hash string:" + System.lineSeparator() + "'" + stringForHashing + "'");
    }

    private void initClassMetadata() {
        if (!annotationsCollected) {
            collectAnnotations();
            annotationsCollected = true;

            // Gets null when the class has no relocated Kotlin Metadata annotation.
            kotlinMetadata = KotlinMetadataExtractor.extractMetadata(classSignature.getClassName(), getKotlinAnnotationInfo());

            initInternalMethodsFilter();

            // Only built here, so a class with no visited methods leaves it null; visitEnd's loop
            // is then empty and never uses it.
            methodExcludeFilter = new MethodSignatureExcludeFilter(classSignature.getSourceLanguage(), signatureConfiguration, customExcludeMethodFilter, kotlinMetadata);
        }
    }

    private void collectAnnotations() {
        for (AnnotationInfoNode node : annotationNodes) {
            classSignature.getAnnotations().add(node.getAnnotationInfo());
        }
    }

    /*
     * We create internals filters, on demand - only when we visit a method,
     * so we can have all information about the class collected.
     */
    private void initInternalMethodsFilter() {
        // Kotlin is checked first, so a Kotlin class with AspectJ attributes still gets the Kotlin
        // filter.
        if (isKotlinClass()) {
            internalMethodExcludeFilter = new SkipMethodVisitFilters.KotlinSkipMethodVisitFilter(kotlinMetadata);
        } else if (aspectJAttributesPresent) {
            internalMethodExcludeFilter = new SkipMethodVisitFilters.AspectJSkipMethodFilter();
        } else {
            internalMethodExcludeFilter = new SkipMethodVisitFilters.DefaultSkipMethodVisitFilter();
        }
    }

    private void handleAspectJAttributes(Attribute attr) {
        // A substring match on the attribute type name, so any attribute type containing the
        // prefix counts.
        if (attr.type.contains(ASPECTJ_PACKAGE_PREFIX)) {
            aspectJAttributesPresent = true;
        }
    }

    private AnnotationInfo getKotlinAnnotationInfo() {

        for (AnnotationInfo annotationInfo : classSignature.getAnnotations()) {
            // Matches the relocated Kotlin Metadata annotation name; the first match is returned.
            if (!"io.velradex.dependencies.kotlin.Metadata".equals(annotationInfo.getClassName())) {
                continue;
            }

            return annotationInfo;
        }

        return null;
    }

    private boolean isKotlinClass() {
        // Depends on the source language the signature derived, likely from the source file set in
        // visitSource.
        return SourceLanguage.KOTLIN == classSignature.getSourceLanguage();
    }
}
