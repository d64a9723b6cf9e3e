package org.bratenex.jdynpur.runtime;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Reports each object created by a NEW instruction to the tracer once its
 * constructor call has returned. The extra copy of the new reference is held
 * back until the next instructions show whether DUP_X1 and SWAP follow NEW.
 */
public class ObjectCreationTracingVisitor extends MethodAdapter implements
        Opcodes {

    /** The NEW instructions whose constructor call has not been seen yet. */
    private int pendingNewInstructions = 0;

    /**
     * The instructions held back after a NEW whose extra copy is not emitted
     * yet: 0 for none, 1 for the copy, 2 for the copy and a DUP_X1.
     */
    private int heldBack = 0;

    /**
     * Constructor.
     *
     * @param mv The next method visitor.
     */
    public ObjectCreationTracingVisitor(final MethodVisitor mv) {
        super(mv);
    }

    /** Emits the held back extra copy as a plain DUP, and a held DUP_X1. */
    private void flush() {
        // Runs before every other instruction, label, switch and visitMaxs, so the extra copy is
        // emitted right after its NEW unless a DUP_X1 is held as well.
        if (this.heldBack > 0) {
            super.visitInsn(DUP);
            if (this.heldBack == 2) {
                super.visitInsn(DUP_X1);
            }
            this.heldBack = 0;
        }
    }

    @Override
    public void visitInsn(final int opcode) {
        if (this.heldBack == 1 && opcode == DUP_X1) {
            // A DUP_X1 right after NEW is held too, because only the next instruction shows
            // whether this is the NEW, DUP_X1, SWAP form.
            this.heldBack = 2;
            return;
        }
        if (this.heldBack == 2 && opcode == SWAP) {
            // NEW, DUP_X1, SWAP: a DUP_X1 in place of the DUP keeps the extra
            // copy below the reference and argument that SWAP puts in order.
            this.heldBack = 0;
            // With argument a and new reference r the stack is a r. The first DUP_X1 gives r a r,
            // the second gives r r a r, and the SWAP below gives r r r a. The constructor takes r
            // a and objectCreated takes one r, which leaves r as the source expects.
            super.visitInsn(DUP_X1);
            super.visitInsn(DUP_X1);
        }
        flush();
        super.visitInsn(opcode);
    }

    @Override
    public void visitTypeInsn(final int opcode, final String type) {
        // Any copy still held for an earlier NEW is emitted before this instruction.
        flush();
        super.visitTypeInsn(opcode, type);
        if (opcode == NEW) {
            // The extra reference stays on the stack until the constructor
            // call returns, and objectCreated then takes it.
            this.heldBack = 1;
            this.pendingNewInstructions++;
        }
    }

    @Override
    public void visitMethodInsn(final int opcode, final String owner,
            final String name, final String desc) {
        flush();
        super.visitMethodInsn(opcode, owner, name, desc);
        // A constructor call with no pending NEW is a super() or this() call.
        if (opcode == INVOKESPECIAL && name.equals("<init>")
                && this.pendingNewInstructions > 0) {
            // Calls are paired with NEW by count, not by type. In new A(new B()) the constructor
            // of B returns first, so it uses up the inner NEW's count and copy.
            this.pendingNewInstructions--;
            // objectCreated takes the extra copy, so the stack is as it would be without tracing.
            super.visitMethodInsn(INVOKESTATIC,
                    OnTheFlyInstrumenter.TRACECLASSNAME, "objectCreated",
                    "(Ljava/lang/Object;)V");
        }
    }

    @Override
    public void visitIntInsn(final int opcode, final int operand) {
        flush();
        super.visitIntInsn(opcode, operand);
    }

    @Override
    public void visitVarInsn(final int opcode, final int var) {
        flush();
        super.visitVarInsn(opcode, var);
    }

    @Override
    public void visitFieldInsn(final int opcode, final String owner,
            final String name, final String desc) {
        flush();
        super.visitFieldInsn(opcode, owner, name, desc);
    }

    @Override
    public void visitJumpInsn(final int opcode, final Label label) {
        flush();
        super.visitJumpInsn(opcode, label);
    }

    @Override
    public void visitLabel(final Label label) {
        // The copy is emitted before a label, so every path into the label sees the same stack.
        flush();
        super.visitLabel(label);
    }

    @Override
    public void visitLdcInsn(final Object cst) {
        flush();
        super.visitLdcInsn(cst);
    }

    @Override
    public void visitIincInsn(final int var, final int increment) {
        flush();
        super.visitIincInsn(var, increment);
    }

    @Override
    public void visitTableSwitchInsn(final int min, final int max,
            final Label dflt, final Label[] labels) {
        flush();
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    public void visitLookupSwitchInsn(final Label dflt, final int[] keys,
            final Label[] labels) {
        flush();
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    @Override
    public void visitMultiANewArrayInsn(final String desc, final int dims) {
        flush();
        super.visitMultiANewArrayInsn(desc, dims);
    }

    @Override
    public void visitMaxs(final int maxStack, final int maxLocals) {
        flush();
        // By now every NEW must have met its constructor call. A leftover count means an extra
        // copy was never taken off the stack.
        if (this.pendingNewInstructions > 0) {
            throw new RuntimeException("Found new instruction without"
                    + " matching constructor call.");
        }
        super.visitMaxs(maxStack, maxLocals);
    }
}
