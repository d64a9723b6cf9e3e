package org.bratenex.jdynpur.runtime;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Reports the start of a method and every end of it, by a return or by an
 * exception, to the tracer. Static methods and constructors report static
 * starts and ends, all other methods dynamic ones with their this object.
 */
public class MethodStartEndTracingVisitor extends MethodAdapter implements
        Opcodes {

    /** True for static methods and constructors. */
    private boolean isStatic;

    /** The id of the method. */
    private int methodId;

    /** Start of the code covered by the catch-all handler. */
    private Label start = new Label();

    /**
     * Constructor.
     *
     * @param mv The next method visitor.
     * @param access The access flags of the method.
     * @param className The class that contains the method.
     * @param methodName The name of the method.
     * @param desc The descriptor of the method.
     * @param methodId The id of the method.
     */
    public MethodStartEndTracingVisitor(final MethodVisitor mv,
            final int access, final String className, final String methodName,
            final String desc, final int methodId) {
        super(mv);
        // "this" cannot be passed out of a constructor before its super
        // constructor call, so constructors report static starts.
        this.isStatic = (access & ACC_STATIC) != 0
                || methodName.equals("<init>");
        this.methodId = methodId;
    }

    @Override
    public void visitCode() {
        super.visitCode();
        // The id is pushed before the this reference to match the (int, Object) argument order.
        super.visitLdcInsn(Integer.valueOf(this.methodId));
        if (this.isStatic) {
            super.visitMethodInsn(INVOKESTATIC,
                    OnTheFlyInstrumenter.TRACECLASSNAME, "staticMethodStarted",
                    "(I)V");
        } else {
            super.visitVarInsn(ALOAD, 0);
            super.visitMethodInsn(INVOKESTATIC,
                    OnTheFlyInstrumenter.TRACECLASSNAME, "dynamicMethodStarted",
                    "(ILjava/lang/Object;)V");
        }
        // start is placed after the start call, so an exception thrown by that call is not
        // reported as an end.
        super.visitLabel(this.start);
    }

    /**
     * Reports the end of the method; the operand stack is left as it was.
     */
    private void visitMethodEnd() {
        super.visitLdcInsn(Integer.valueOf(this.methodId));
        super.visitMethodInsn(INVOKESTATIC, OnTheFlyInstrumenter.TRACECLASSNAME,
                this.isStatic ? "staticMethodEnded" : "dynamicMethodEnded",
                "(I)V");
    }

    @Override
    public void visitInsn(final int opcode) {
        // IRETURN to RETURN covers all six return opcodes. The end is reported just before the
        // return, with any return value still below on the stack.
        if (opcode >= IRETURN && opcode <= RETURN) {
            visitMethodEnd();
        }
        super.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(final int maxStack, final int maxLocals) {
        // The catch-all handler reports the end and rethrows the exception.
        Label end = new Label();
        Label handler = new Label();
        super.visitLabel(end);
        // end and handler share one position. Because end is exclusive, the handler's own ATHROW
        // lies outside the covered range and is not caught again.
        super.visitLabel(handler);
        visitMethodEnd();
        super.visitInsn(ATHROW);
        // A null type catches every Throwable. Added last, this entry follows the method's own
        // handlers in the exception table, which the JVM searches in order, so those handlers
        // still catch first.
        super.visitTryCatchBlock(this.start, end, handler, null);
        super.visitMaxs(maxStack, maxLocals);
    }
}
