package org.bratenex.sibrelib.extensions;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.bratenex.sibrelib.InstrumentationContext;

/**
 * An extension that adds trace code to the classes of an instrumentation run.
 */
public abstract class TraceInstrumentationExtension {

	/**
	 * The context of the instrumentation run.
	 */
	protected InstrumentationContext context = null;

	/**
	 * Creates a new extension.
	 * @param context The context of the instrumentation run.
	 */
	public TraceInstrumentationExtension(InstrumentationContext context) {
		// Subclasses reach the shared identifier map through this context. InstrumenterBase calls
		// postProcessJavaClass once per class, in the order the extensions were returned. All of
		// them work on the same ClassGen, constant pool and factory.
		this.context = context;
	}

	/**
	 * @return The instructions inserted at the start of the given method.
	 */
	protected abstract InstructionList getMethodEnterInstructions(MethodGen methodGenerator,
			JavaClass javaClass, ConstantPoolGen constantPoolGenerator, InstructionFactory factory);

	/**
	 * @return The instructions inserted before every exit of the given method.
	 */
	protected abstract InstructionList getMethodExitInstructions(MethodGen methodGenerator,
			JavaClass javaClass, ConstantPoolGen constantPoolGenerator, InstructionFactory factory);

	/**
	 * Adds the trace code to the methods of a class.
	 * @param javaClass The original class.
	 * @param classGenerator The generator the modified methods are set on.
	 * @param constantPoolGenerator The constant pool of the class.
	 * @param factory Helper for creating instructions.
	 */
	public abstract void postProcessJavaClass(JavaClass javaClass, ClassGen classGenerator,
			ConstantPoolGen constantPoolGenerator, InstructionFactory factory);
}
