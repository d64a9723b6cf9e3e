package org.bratenex.jdynpur.runtime;

import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Reports the this object of a constructor as created right after its super
 * or this constructor call.
 */
public class ConstructorPurityTracingVisitor extends MethodAdapter implements
        Opcodes {

    /** True in a constructor until the super or this call has been seen. */
    private boolean isBeforeConstructorCall;

    /** The class that contains the method. */
    private String className;

    /** The super class of that class. */
    private String superClassName;

    /** The NEW instructions whose constructor call has not been seen yet. */
    private int pendingNewInstructions;

    /**
     * Constructor.
     *
     * @param mv The next method visitor.
     * @param methodName The name of the method.
     * @param className The class that contains the method.
     * @param superClassName The super class of that class.
     */
    public ConstructorPurityTracingVisitor(final MethodVisitor mv,
            final String methodName, final String className,
            final String superClassName) {
        super(mv);
        // Only constructors trace their this object. In other methods the flag starts false and no
        // objectCreated call is ever added.
        this.isBeforeConstructorCall = methodName.equals("<init>");
        this.className = className;
        this.superClassName = superClassName;
    }

    @Override
    public void visitTypeInsn(final int opcode, final String desc) {
        super.visitTypeInsn(opcode, desc);
        if (opcode == NEW) {
            // Counting NEW lets constructor calls for objects created before the super or this
            // call be told apart from that call.
            this.pendingNewInstructions++;
        }
    }

    @Override
    public void visitMethodInsn(final int opcode, final String owner,
            final String name, final String desc) {
        super.visitMethodInsn(opcode, owner, name, desc);
        // Pending NEW objects are matched first, so every INVOKESPECIAL <init> made while the
        // count is above zero is taken as theirs.
        if (this.pendingNewInstructions > 0 && opcode == INVOKESPECIAL
                && name.equals("<init>")) {
            // The constructor call of an object created by NEW, such as an
            // argument of the super or this call.
            this.pendingNewInstructions--;
        } else if (this.isBeforeConstructorCall && opcode == INVOKESPECIAL
                && (owner.equals(this.superClassName)
                || (owner.equals(this.className) && name.equals("<init>")))) {
            // The this object is initialised after this call.
            this.isBeforeConstructorCall = false;
            // This is emitted after the forwarded call, so slot 0 holds an initialised object when
            // it is loaded.
            super.visitVarInsn(ALOAD, 0);
            super.visitMethodInsn(INVOKESTATIC,
                    OnTheFlyInstrumenter.TRACECLASSNAME, "objectCreated",
                    "(Ljava/lang/Object;)V");
        }
    }
}
