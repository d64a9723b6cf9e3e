/*
 * Instruments a method's array instructions so the tracer sees array creation and writes. Each
 * creating instruction (NEWARRAY, ANEWARRAY, MULTIANEWARRAY) is followed by a DUP and a static
 * call to arrayCreated, so the new array stays on the stack for the original code. Before or after
 * each array store, stack shuffles copy the array reference, and for AASTORE also the index and
 * value, to arrayModified or objectArrayModified. The original operands stay in place for the real
 * store.
 */
package org.bratenex.jdynpur.runtime;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * This class attaches tracing functionality for arrays to the method code.
 *
 */
public class ArrayTracingVisitor extends LocalVariablesSorter implements
        Opcodes {

    /**
     * This temporary variable is used for saving the stored value for the
     * LASTORE and DASTORE operations.
     */
    private int temporaryVariableIndex = -1;

    /**
     * Constructor.
     *
     * @param visitor
     *            The next method visitor to call.
     * @param access
     *            The access flags of the method.
     * @param desc
     *            The descriptor of the method .
     */
    public ArrayTracingVisitor(final MethodVisitor visitor, final int access,
            final String desc) {
        // Extending LocalVariablesSorter lets newLocal add a slot that is renumbered clear of the
        // method's own locals.
        super(access, desc, visitor);
    }

    @Override
    public void visitTypeInsn(final int opcode, final String typeDescription) {
        if (opcode == ANEWARRAY) {
            super.visitTypeInsn(opcode, typeDescription);
            super.visitInsn(DUP);
            super.visitMethodInsn(INVOKESTATIC,
                    OnTheFlyInstrumenter.TRACECLASSNAME, "arrayCreated",
                    "(Ljava/lang/Object;)V");
        } else {
            super.visitTypeInsn(opcode, typeDescription);
        }
    }

    @Override
    public void visitIntInsn(final int opcode, final int operand) {
        if (opcode == NEWARRAY) {
            super.visitIntInsn(opcode, operand);
            super.visitInsn(DUP);
            super.visitMethodInsn(INVOKESTATIC,
                    OnTheFlyInstrumenter.TRACECLASSNAME, "arrayCreated",
                    "(Ljava/lang/Object;)V");
        } else {
            super.visitIntInsn(opcode, operand);
        }
    }

    @Override
    public void visitInsn(final int opcode) {
        if (opcode == BASTORE || opcode == FASTORE
                || opcode == CASTORE || opcode == SASTORE || opcode == IASTORE) {
            // Stack arrayref, index, value becomes arrayref, index, value, arrayref after these
            // three instructions. The call consumes the top copy before the store runs.
            super.visitInsn(DUP2_X1);
            super.visitInsn(POP2);
            super.visitInsn(DUP_X2);
            super.visitMethodInsn(INVOKESTATIC,
                    OnTheFlyInstrumenter.TRACECLASSNAME, "arrayModified",
                    "(Ljava/lang/Object;)V");
            super.visitInsn(opcode);
        } else if (opcode == AASTORE) {
            // Each DUP2_X1/POP2/DUP_X2 group rotates the top items. After three groups the stack
            // is arrayref, index, value, arrayref, index, value. The store consumes the upper
            // triple, and the call receives the lower copies after the store.
            super.visitInsn(DUP2_X1);
            super.visitInsn(POP2);
            super.visitInsn(DUP_X2);
            super.visitInsn(DUP2_X1);
            super.visitInsn(POP2);
            super.visitInsn(DUP_X2);
            super.visitInsn(DUP2_X1);
            super.visitInsn(POP2);
            super.visitInsn(DUP_X2);
            super.visitInsn(opcode);
            super.visitMethodInsn(INVOKESTATIC,
                    OnTheFlyInstrumenter.TRACECLASSNAME, "objectArrayModified",
                    "(Ljava/lang/Object;ILjava/lang/Object;)V");
        } else if (opcode != LASTORE && opcode != DASTORE) {
            super.visitInsn(opcode);
        } else {
            int storeOpCode;
            int loadOpCode;

            if (opcode == LASTORE) {
                storeOpCode = LSTORE;
                loadOpCode = LLOAD;
            } else {
                storeOpCode = DSTORE;
                loadOpCode = DLOAD;
            }

            // the two-word value is kept in a local while the array reference
            // is duplicated below the index
            if (this.temporaryVariableIndex == -1) {
                // One two-slot local is allocated lazily and reused for every long or double store
                // in this method.
                this.temporaryVariableIndex = super.newLocal(2);
            }
            super.visitVarInsn(storeOpCode, this.temporaryVariableIndex);

            // With the value saved, arrayref, index becomes arrayref, arrayref, index after SWAP,
            // DUP_X1 and SWAP. Reloading the value lets the store leave one arrayref for
            // arrayModified.
            super.visitInsn(SWAP);
            super.visitInsn(DUP_X1);

            super.visitInsn(SWAP);
            super.visitVarInsn(loadOpCode, this.temporaryVariableIndex);

            super.visitInsn(opcode);
            super.visitMethodInsn(INVOKESTATIC,
                    OnTheFlyInstrumenter.TRACECLASSNAME, "arrayModified",
                    "(Ljava/lang/Object;)V");
        }
    }

    @Override
    public void visitMultiANewArrayInsn(final String typeDesc, final int dimensions) {

        super.visitMultiANewArrayInsn(typeDesc, dimensions);
        // Two DUPs keep one reference for the code, one for arrayCreated and one for
        // addArraysRecursively.
        super.visitInsn(DUP);

        super.visitInsn(DUP);
        super.visitMethodInsn(INVOKESTATIC,
                OnTheFlyInstrumenter.TRACECLASSNAME, "arrayCreated",
                "(Ljava/lang/Object;)V");
        // The call receives dimensions minus two, for example 1 for a three-dimensional array.
        super.visitLdcInsn(new Integer(dimensions - 2));
        super.visitMethodInsn(INVOKESTATIC,
                OnTheFlyInstrumenter.TRACECLASSNAME, "addArraysRecursively",
                "([Ljava/lang/Object;I)V");

    }

}
