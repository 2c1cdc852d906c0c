/*
 * Scans one method's ASM instruction list to group instruction signatures by source line and to
 * record branch probes, editing the list in place as it goes. collect runs three passes in a fixed
 * order. The first inserts a start label before every jump and switch and numbers all labels. The
 * second uses those labels to build probes, map each label to its line and hash position, and
 * insert a label before each type instruction. The third rewrites stack map frames to point at the
 * labels inserted before type instructions, and resloveProbes then passes the filled maps and the
 * method-wide hash list to each probe.
 */
package io.velradex.onpremise.agents.commons.instrument.visitors;

import io.velradex.dependencies.org.objectweb.asm.Label;
import io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode;
import io.velradex.dependencies.org.objectweb.asm.tree.FieldInsnNode;
import io.velradex.dependencies.org.objectweb.asm.tree.FrameNode;
import io.velradex.dependencies.org.objectweb.asm.tree.IincInsnNode;
import io.velradex.dependencies.org.objectweb.asm.tree.InsnList;
import io.velradex.dependencies.org.objectweb.asm.tree.InsnNode;
import io.velradex.dependencies.org.objectweb.asm.tree.IntInsnNode;
import io.velradex.dependencies.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import io.velradex.dependencies.org.objectweb.asm.tree.JumpInsnNode;
import io.velradex.dependencies.org.objectweb.asm.tree.LabelNode;
import io.velradex.dependencies.org.objectweb.asm.tree.LdcInsnNode;
import io.velradex.dependencies.org.objectweb.asm.tree.LineNumberNode;
import io.velradex.dependencies.org.objectweb.asm.tree.LookupSwitchInsnNode;
import io.velradex.dependencies.org.objectweb.asm.tree.MethodInsnNode;
import io.velradex.dependencies.org.objectweb.asm.tree.MultiANewArrayInsnNode;
import io.velradex.dependencies.org.objectweb.asm.tree.TableSwitchInsnNode;
import io.velradex.dependencies.org.objectweb.asm.tree.TypeInsnNode;
import io.velradex.dependencies.org.objectweb.asm.tree.VarInsnNode;
import io.velradex.onpremise.agents.commons.instrument.types.LineSignature;
import io.velradex.onpremise.agents.commons.instrument.types.Probe;
import lombok.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.FIELD_INSN;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.IINC_INSN;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.INSN;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.INT_INSN;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.INVOKE_DYNAMIC_INSN;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.JUMP_INSN;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.LABEL;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.LDC_INSN;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.LINE;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.LOOKUPSWITCH_INSN;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.METHOD_INSN;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.MULTIANEWARRAY_INSN;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.TABLESWITCH_INSN;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.TYPE_INSN;
import static io.velradex.dependencies.org.objectweb.asm.tree.AbstractInsnNode.VAR_INSN;

@SuppressWarnings("WeakerAccess")
@Data
public class LinesAndProbesCollector {

    protected String methodName;
    protected int methodIndex;
    /**
     * Shared with the caller and changed in place by collect: labels are inserted and frame
     * entries are replaced.
     */
    protected InsnList methodInstructions;

    /**
     * Each label seen in the second pass maps to the line in effect at that point, or -1 before
     * the first explicit line.
     */
    protected Map<Label, Integer> lineNumbers = new HashMap<>();
    /**
     * Each label maps to hashes.size() at the moment it was reached, that is, the index in hashes
     * of the next instruction signature after the label.
     */
    protected Map<Label, Integer> hashScope = new HashMap<>();

    protected List<LineSignature> lines = new ArrayList<>();
    protected List<Probe> probes = new ArrayList<>();
    /**
     * Method-wide signatures in instruction order, filled only by the second pass, which adds none
     * for jumps or switches.
     */
    protected List<String> hashes = new ArrayList<>();

    /**
     * Labels already passed in the second pass; a jump whose target is in here points backwards.
     */
    protected Set<Label> visited = new HashSet<>();
    /**
     * Maps a label to the label inserted before the first type instruction that follows it; only
     * the first mapping is kept.
     */
    protected Map<Label, LabelNode> uninitialized = new HashMap<>();

    /**
     * Labels that start a LineNumberNode, with that node's line number.
     */
    protected Map<Label, Integer> explicitLineNumbers = new HashMap<>();
    /**
     * Each jump or switch instruction maps to the label inserted just before it, which serves as
     * the source of its probes.
     */
    protected Map<AbstractInsnNode, Label> startLabels = new HashMap<>();

    /**
     * Ordinal of each label in the order the first pass met it, inserted start labels included;
     * switch probes compare these to decide direction.
     */
    Map<Label, Integer> labelToOriginalPosition = new HashMap<>();

    public LinesAndProbesCollector(String methodName, int methodIndex, InsnList methodInstructions) {
        this.methodName = methodName;
        this.methodIndex = methodIndex;
        this.methodInstructions = methodInstructions;
    }

    /**
     * The order is required: the second pass reads startLabels, explicitLineNumbers and
     * labelToOriginalPosition from the first, and repairFrames needs the uninitialized map from
     * the second.
     */
    public void collect() {
        collectLinesHashes();
        classifyProbesAndCollectInsnHashes();
        repairFrames();
    }

    /**
     * The maps and hashes are empty until collect has run, so probes resolve against real data
     * only after it.
     */
    public void resloveProbes() {
        for (Probe probe : probes) {
            probe.resolve(lineNumbers, hashScope, hashes);
        }
    }

    /**
     * Instructions before the first line number node are hashed into a LineSignature with line -1
     * that is never added to lines.
     */
    private void collectLinesHashes() {
        LineSignature currentLine = new LineSignature(-1, methodName, methodIndex);
        for (int i = 0; i < methodInstructions.size(); i++) {
            AbstractInsnNode insn = methodInstructions.get(i);
            switch (insn.getType()) {
                case INSN:
                case INT_INSN:
                case VAR_INSN:
                case TYPE_INSN:
                case FIELD_INSN:
                case METHOD_INSN:
                case INVOKE_DYNAMIC_INSN:
                case LDC_INSN:
                case IINC_INSN:
                case MULTIANEWARRAY_INSN: {
                    // Appends the signature to the list returned by the current line's getHash,
                    // grouping instructions by source line.
                    addInstructionHash(insn, currentLine.getHash());
                    break;
                }
                case JUMP_INSN:
                case TABLESWITCH_INSN:
                case LOOKUPSWITCH_INSN: {
                    addInstructionHash(insn, currentLine.getHash());

                    // branch instructions get their own start label, used as the source of their probes
                    Label startLabel = new Label();
                    // Numbered before the branch, so a start label orders after every earlier
                    // label and before any label that follows the branch.
                    labelToOriginalPosition.put(startLabel, labelToOriginalPosition.size());
                    methodInstructions.insertBefore(insn, new LabelNode(startLabel));
                    startLabels.put(insn, startLabel);

                    // The inserted label pushed the branch one index forward; skipping it keeps
                    // the loop from meeting the branch again and inserting another label.
                    i++;
                    break;
                }
                case LABEL: {
                    labelToOriginalPosition.put(((LabelNode) insn).getLabel(), labelToOriginalPosition.size());
                    break;
                }
                case LINE: {
                    LineNumberNode ln = (LineNumberNode) insn;
                    // Keyed by the node's start label so the second pass can look up the line when
                    // it reaches that label.
                    explicitLineNumbers.put(ln.start.getLabel(), ln.line);

                    currentLine = new LineSignature(ln.line, methodName, methodIndex);
                    // A repeated line number reuses the new LineSignature for hashing but adds no
                    // duplicate entry, as judged by LineSignature's equals.
                    if (!lines.contains(currentLine)) {
                        lines.add(currentLine);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    protected void classifyProbesAndCollectInsnHashes() {
        int currentLine = -1;
        for (int i = 0; i < methodInstructions.size(); i++) {
            AbstractInsnNode instruction = methodInstructions.get(i);

            switch (instruction.getType()) {
                case INSN:
                case INT_INSN:
                case VAR_INSN:
                case LDC_INSN:
                case FIELD_INSN:
                case METHOD_INSN:
                case INVOKE_DYNAMIC_INSN:
                case IINC_INSN:
                case MULTIANEWARRAY_INSN: {
                    addInstructionHash(instruction, hashes);
                    break;
                }
                case TYPE_INSN: {
                    addInstructionHash(instruction, hashes);
                    // The new label is inserted before the type instruction, and the i++ below
                    // steps over it, so it is never seen by the LABEL case and stays out of
                    // visited and lineNumbers.
                    LabelNode uninit = new LabelNode(new Label());

                    methodInstructions.insertBefore(instruction, uninit);

                    // labels seen so far are remapped to this new label in frames (see repairFrames)
                    for (Label l : visited) {
                        if (!uninitialized.containsKey(l)) {
                            uninitialized.put(l, uninit);
                        }
                    }

                    i++;
                    break;
                }
                case JUMP_INSN: {
                    JumpInsnNode node = (JumpInsnNode) instruction;

                    // A target already in visited lies earlier in the list, so the probe is marked
                    // backward; forward targets have not been reached yet.
                    probes.add(new Probe(visited.contains(node.label.getLabel()),
                            startLabels.get(instruction), node.label.getLabel()));
                    break;
                }
                case LABEL: {
                    LabelNode label = (LabelNode) instruction;

                    Set<Label> labels = new HashSet<>(Collections.singleton(label.getLabel()));

                    Integer line = explicitLineNumbers.get(label.getLabel());
                    if (line != null) {
                        currentLine = line;

                        // Only when the label carries an explicit line, the following nodes that
                        // InsnNodeClassifier.isMetaNode accepts are absorbed into this step; i is
                        // advanced for each so the outer loop does not revisit them.
                        while (InsnNodeClassifier.isMetaNode(instruction.getNext())) {
                            instruction = instruction.getNext();

                            if (instruction instanceof LabelNode) {
                                LabelNode nextLabel = (LabelNode) instruction;
                                line = explicitLineNumbers.get(nextLabel.getLabel());

                                if (line != null) {
                                    currentLine = line;
                                }

                                labels.add(nextLabel.getLabel());
                            }

                            i++;
                        }
                    }


                    for (Label l : labels) {
                        lineNumbers.put(l, currentLine);
                        hashScope.put(l, hashes.size());
                        visited.add(l);
                    }
                    break;
                }
                case TABLESWITCH_INSN: {
                    TableSwitchInsnNode node = (TableSwitchInsnNode) instruction;
                    Label source = startLabels.get(instruction);
                    // Probes are chained: for targets A and B with default D, the probes are
                    // start→A, A→B and B→D, each marked backward when its source label was
                    // numbered after its target in the first pass.
                    for (Object l : node.labels) {
                        Label target = ((LabelNode) l).getLabel();
                        probes.add(new Probe(
                                labelToOriginalPosition.get(source) > labelToOriginalPosition.get(target),
                                source, target));
                        source = target;
                    }
                    Label target = node.dflt.getLabel();
                    probes.add(new Probe(
                            labelToOriginalPosition.get(source) > labelToOriginalPosition.get(target),
                            source, target));
                    break;
                }
                case LOOKUPSWITCH_INSN: {
                    // Builds the same chain of probes as the table switch case, ending at the
                    // default target.
                    LookupSwitchInsnNode node = (LookupSwitchInsnNode) instruction;
                    Label source = startLabels.get(instruction);
                    for (Object l : node.labels) {
                        Label target = ((LabelNode) l).getLabel();
                        probes.add(new Probe(
                                labelToOriginalPosition.get(source) > labelToOriginalPosition.get(target),
                                source, target));
                        source = target;
                    }
                    Label target = node.dflt.getLabel();
                    probes.add(new Probe(
                            labelToOriginalPosition.get(source) > labelToOriginalPosition.get(target),
                            source, target));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * A frame entry holding a LabelNode is replaced by the label recorded for it in uninitialized;
     * entries with no mapping and non-label entries stay as they are.
     */
    protected void repairFrames() {
        for (int i = 0; i < methodInstructions.size(); i++) {
            AbstractInsnNode insn = methodInstructions.get(i);
            if (insn.getType() != AbstractInsnNode.FRAME) {
                continue;
            }

            FrameNode frame = (FrameNode) insn;

            // local and stack may be null in a FrameNode, hence the checks.
            if (frame.local != null) {
                for (int j = 0; j < frame.local.size(); j++) {
                    Object l = frame.local.get(j);
                    if (l instanceof LabelNode) {
                        LabelNode uninit;
                        if ((uninit = uninitialized.get(((LabelNode) l).getLabel())) != null) {
                            frame.local.set(j, uninit);
                        }
                    }
                }
            }

            if (frame.stack != null) {
                for (int j = 0; j < frame.stack.size(); j++) {
                    Object l = frame.stack.get(j);
                    if (l instanceof LabelNode) {
                        LabelNode uninit;
                        if ((uninit = uninitialized.get(((LabelNode) l).getLabel())) != null) {
                            frame.stack.set(j, uninit);
                        }
                    }
                }
            }
        }
    }

    protected void addInstructionHash(AbstractInsnNode insn, List<String> collection) {
        switch (insn.getType()) {
            case INSN: {
                InsnNode in = (InsnNode) insn;
                collection.add(String.valueOf(in.getOpcode()));
                break;
            }
            case INT_INSN: {
                IntInsnNode iin = (IntInsnNode) insn;
                collection.add(iin.getOpcode() + "," + iin.operand);
                break;
            }
            case VAR_INSN: {
                VarInsnNode vin = (VarInsnNode) insn;
                collection.add(vin.getOpcode() + "," + vin.var);
                break;
            }
            case TYPE_INSN: {
                TypeInsnNode typ = (TypeInsnNode) insn;
                collection.add(typ.getOpcode() + "," + typ.desc);
                break;
            }
            case FIELD_INSN: {
                FieldInsnNode fin = (FieldInsnNode) insn;
                collection.add(fin.getOpcode() + "," + fin.owner + fin.name + fin.desc);
                break;
            }
            case METHOD_INSN: {
                MethodInsnNode  min = (MethodInsnNode) insn;
                collection.add(min.getOpcode() + "," + min.owner + min.name + min.desc);
                break;
            }
            case INVOKE_DYNAMIC_INSN: {
                InvokeDynamicInsnNode invdyn = (InvokeDynamicInsnNode) insn;
                // Includes the call site name and descriptor and the bootstrap handle's name, tag,
                // descriptor and owner, but not the bootstrap arguments.
                collection.add(invdyn.getOpcode() + "," + invdyn.name + "," + invdyn.desc + "," +
                        invdyn.bsm.getName() + "," + invdyn.bsm.getTag() + ","
                        + invdyn.bsm.getDesc() + "," + invdyn.bsm.getOwner());
                break;
            }
            case LDC_INSN: {
                LdcInsnNode lin = (LdcInsnNode) insn;
                // The constant is rendered by string concatenation, so its toString decides the
                // signature.
                collection.add(lin.getOpcode() + "," + lin.cst);
                break;
            }
            case IINC_INSN: {
                IincInsnNode iinc = (IincInsnNode) insn;
                // IINC (132) on variable 1 by 1 gives "132,1,1".
                collection.add(iinc.getOpcode() + "," + iinc.var + "," + iinc.incr);
                break;
            }
            case MULTIANEWARRAY_INSN: {
                MultiANewArrayInsnNode manainsn = (MultiANewArrayInsnNode) insn;
                // Descriptor and dimension count are concatenated, so a two-dimensional int array
                // gives "197,[[I2".
                collection.add(manainsn.getOpcode() + "," + manainsn.desc + manainsn.dims);
                break;
            }
            // Jumps, switches, labels, line numbers and frames fall here and add nothing.
            default: {
                break;
            }
        }
    }
}
