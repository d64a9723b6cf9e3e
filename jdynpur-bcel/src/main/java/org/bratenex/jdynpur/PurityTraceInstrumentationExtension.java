package org.bratenex.jdynpur;

import java.util.Stack;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.AASTORE;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.BASTORE;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.CASTORE;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DASTORE;
import org.apache.bcel.generic.DUP_X1;
import org.apache.bcel.generic.FASTORE;
import org.apache.bcel.generic.IASTORE;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LASTORE;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NEW;
import org.apache.bcel.generic.NEWARRAY;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.PUTSTATIC;
import org.apache.bcel.generic.ReturnInstruction;
import org.apache.bcel.generic.SASTORE;
import org.apache.bcel.generic.SWAP;
import org.apache.bcel.generic.Type;
import org.bratenex.sibrelib.InstrumentationContext;
import org.bratenex.sibrelib.extensions.TraceInstrumentationExtension;
import org.bratenex.sibrelib.runtime.util.Utilities;
import org.bratenex.sibrelib.util.IdentifierMap;

/**
 * Modifies a class for collecting trace information during its execution.
 *
 */
public class PurityTraceInstrumentationExtension
	extends
		TraceInstrumentationExtension {
    /**
     * Variable name for the variable that stores exceptions temporarily.
     */
    private static final String NAME_EXCEPTIONVARIABLE = "___exception";

    /**
     * Variable name for the variable that stores the return address temporarily.
     */
    private static final String NAME_RETURNADDRESS = "___returnAddress";

    /**
     * The identifier map to access the methods and classes to fetch unique IDs.
     */
    private IdentifierMap identifierMap = null;

    /**
     * Create a new extension of the given context.
     *
     * @param context The instrumentation context to work on.
     */
    public PurityTraceInstrumentationExtension(
	    final InstrumentationContext context) {
	super(context);
	// The identifier map supplies the int identifiers that the entry and exit calls pass to the
	// tracer.
	this.identifierMap = context.getIdentifierMap();
    }


    /**
     * Creates instructions that pass the object whose 32 bit field is about to
     * be written to the tracer, keeping the operand stack intact.
     * @param factory The instruction factory to create the instructions.
     * @return The instruction list to insert to the code.
     */
    private InstructionList create32BitInstructions(
	    final InstructionFactory factory) {
	InstructionList result = new InstructionList();
	result.append(InstructionConstants.SWAP);
	result.append(InstructionConstants.DUP_X1);
	result
	.append(factory.createInvoke("org.bratenex.jdynpur.runtime.Tracer", "fieldWritten",
		Type.VOID, new Type[] { new ObjectType(
		"java.lang.Object") }, Constants.INVOKESTATIC));
	return result;
    }

    /**
     * Same as the 32-bit variant, but the value takes two slots, which SWAP cannot move. DUP2_X1
     * and POP2 turn objectref, value into value, objectref. DUP_X2 then gives objectref, value,
     * objectref, and fieldWritten takes the top copy.
     */
    private InstructionList create64BitInstructions(
	    final InstructionFactory factory) {
	InstructionList result = new InstructionList();
	result.append(InstructionConstants.DUP2_X1);
	result.append(InstructionConstants.POP2);
	result.append(InstructionConstants.DUP_X2);
	result
	.append(factory.createInvoke("org.bratenex.jdynpur.runtime.Tracer", "fieldWritten",
		Type.VOID, new Type[] { new ObjectType(
		"java.lang.Object") }, Constants.INVOKESTATIC));
	return result;
    }


    /**
     * Stack before a one-slot array store is arrayref, index, value. DUP2_X1 and POP2 give index,
     * value, arrayref. DUP_X2 gives arrayref, index, value, arrayref, so arrayModified is told
     * before the store runs and the store sees its operands unchanged.
     */
    private InstructionList create32BitAStoreInstructions(
	    final InstructionFactory factory) {
	InstructionList result = new InstructionList();
	result.append(InstructionConstants.DUP2_X1);
	result.append(InstructionConstants.POP2);
	result.append(InstructionConstants.DUP_X2);
	result
	.append(factory.createInvoke("org.bratenex.jdynpur.runtime.Tracer", "arrayModified",
		Type.VOID, new Type[] { new ObjectType(
		"java.lang.Object") }, Constants.INVOKESTATIC));
	return result;
    }

    /**
     * Inserts code before the PUTFIELD and PUTSTATIC instructions to inform
     * the tracer about field writes.
     *
     * @param javaClass
     *            Container.
     * @param methodGenerator
     *            The method generator to modify.
     * @param constantPoolGenerator
     *            The constant pool.
     * @param factory
     *            Helper for creating instructions.
     */
    private void performFieldWriteTracingModifications(
	    final JavaClass javaClass, final MethodGen methodGenerator,
	    final ConstantPoolGen constantPoolGenerator,
	    final InstructionFactory factory) {

	InstructionList instructions = methodGenerator.getInstructionList();
	boolean ignoreAssignmentsToOuterClassFields;
	// The class name contains '$', which marks a nested class, and the method is a constructor.
	// Only in this case are writes to fields whose names contain '$' skipped.
	if (javaClass.getClassName().indexOf("$") != -1
		&& methodGenerator.getName().equals("<init>")) {
	    // This might be the constructor of an inner class. Writes to the
	    // compiler-generated fields (names containing '$') in such a
	    // constructor are not traced.

	    ignoreAssignmentsToOuterClassFields = true;

	} else {
	    ignoreAssignmentsToOuterClassFields = false;
	}

	if (instructions != null) {
	    // The handles are snapshotted first, so instructions inserted during the loop are never
	    // visited again or instrumented twice.
	    InstructionHandle[] instructionHandles = instructions
	    .getInstructionHandles();
	    for (int counter = 0; counter < instructionHandles.length; counter++) {
		if (instructionHandles[counter].getInstruction() instanceof PUTFIELD) {
		    PUTFIELD writeInstruction = (PUTFIELD) instructionHandles[counter]
		                                                              .getInstruction();
		    if (ignoreAssignmentsToOuterClassFields
			    && writeInstruction.getFieldName(constantPoolGenerator).indexOf(
			    "$") != -1) {
			// Ignore assignment to the field of the outer class
			System.out.println("Ignoring write access to field "
				+ writeInstruction
				.getFieldName(constantPoolGenerator)
				+ "  in constructor of "
				+ javaClass.getClassName());

		    } else if (writeInstruction.getFieldType(
			    constantPoolGenerator).getSize() == 1) {
			// It is a 32 bit value. Jumps to the write, as from a conditional expression,
			// take the inserted report too.
			instructions.redirectBranches(instructionHandles[counter],
			instructions.insert(instructionHandles[counter],
				create32BitInstructions(factory)));
		    } else {
			instructions.redirectBranches(instructionHandles[counter],
			instructions.insert(instructionHandles[counter],
				create64BitInstructions(factory)));
		    }
		} else if (instructionHandles[counter].getInstruction() instanceof PUTSTATIC) {
		    // The call takes no arguments, so the operand stack for PUTSTATIC is untouched.
		    instructions.redirectBranches(instructionHandles[counter],
		    instructions.insert(instructionHandles[counter], factory
			    .createInvoke("org.bratenex.jdynpur.runtime.Tracer", "staticFieldWritten",
				    Type.VOID, new Type[] {},
				    Constants.INVOKESTATIC)));
		}
	    }
	}
    }

    /**
     * Appends code to mark arrays created by NEWARRAY and ANEWARRAY
     * instructions and to report stores into arrays.
     *
     * @param javaClass
     *            Container.
     * @param methodGenerator
     *            The method generator to modify.
     * @param constantPoolGenerator
     *            The constant pool.
     * @param factory
     *            Helper for creating instructions.
     */
    private void performArrayCreationAndStoreTracingModifications(
	    final JavaClass javaClass, final MethodGen methodGenerator,
	    final ConstantPoolGen constantPoolGenerator,
	    final InstructionFactory factory) {

	// The temporaries are created lazily. Methods without long or double array stores get no extra
	// locals.
	LocalVariableGen doubleStoreVariableGenerator = null;
	LocalVariableGen longStoreVariableGenerator = null;
	InstructionList instructions = methodGenerator.getInstructionList();
	if (instructions != null) {
	    InstructionHandle[] instructionHandles = instructions
	    .getInstructionHandles();
	    for (int counter = 0; counter < instructionHandles.length; counter++) {
		Instruction instruction = instructionHandles[counter]
		                                             .getInstruction();
		if (instruction instanceof NEWARRAY
			|| instruction instanceof ANEWARRAY) {
		    // Report the newly created array to the tracer
		    InstructionList insertInstructions = new InstructionList();
		    // The array reference on top is duplicated, so arrayCreated consumes the copy and the
		    // array stays on the stack for the original code.
		    insertInstructions.append(InstructionConstants.DUP);
		    insertInstructions.append(factory.createInvoke(
			    "org.bratenex.jdynpur.runtime.Tracer",
			    "arrayCreated", Type.VOID,
			    new Type[] { new ObjectType("java.lang.Object") },
			    Constants.INVOKESTATIC));
		    instructions.append(instructionHandles[counter],
			    insertInstructions);

		} else if (instruction instanceof AASTORE
			|| instruction instanceof BASTORE
			|| instruction instanceof CASTORE
			|| instruction instanceof FASTORE
			|| instruction instanceof IASTORE
			|| instruction instanceof SASTORE) {
		    // Jumps to the store take the inserted report too.
		    instructions.redirectBranches(instructionHandles[counter],
		    instructions.insert(instructionHandles[counter],
			    create32BitAStoreInstructions(factory)));
		} else if (instruction instanceof DASTORE) {
		    // One temporary per method holds the double operand. It is created on first use and
		    // reused by every DASTORE in that method.
		    if (doubleStoreVariableGenerator == null) {
			doubleStoreVariableGenerator = methodGenerator
			.addLocalVariable("__double", Type.DOUBLE,
				Utilities.getNextVariableIndex(methodGenerator),
				null, null);
		    }
		    InstructionList insertInstructions = new InstructionList();
		    // We need to temporarily store the value to be stored in the
		    // array.
		    insertInstructions
		    .append(InstructionFactory.createStore(Type.DOUBLE,
			    doubleStoreVariableGenerator.getIndex()));

		    // With the value parked, the stack arrayref, index becomes arrayref, arrayref, index
		    // after SWAP, DUP_X1 and SWAP. Reloading the double then leaves one arrayref under the
		    // store's operands.
		    insertInstructions.append(InstructionConstants.SWAP);
		    insertInstructions.append(InstructionConstants.DUP_X1);
		    insertInstructions.append(InstructionConstants.SWAP);
		    insertInstructions
		    .append(InstructionFactory.createLoad(
			    Type.DOUBLE,
			    doubleStoreVariableGenerator.getIndex()));

		    // Jumps to the store take the shuffle too, as arrayModified follows on every path.
		    instructions.redirectBranches(instructionHandles[counter],
		    instructions.insert(instructionHandles[counter],
			    insertInstructions));
		    // DASTORE leaves the extra arrayref behind, and arrayModified, appended after the
		    // store, consumes it. For doubles the report therefore comes after the store, not
		    // before.
		    instructions
		    .append(instructionHandles[counter],
			    factory.createInvoke("org.bratenex.jdynpur.runtime.Tracer",
				    "arrayModified", Type.VOID,
				    new Type[] { new ObjectType(
				    "java.lang.Object") },
				    Constants.INVOKESTATIC));

		} else if (instruction instanceof LASTORE) {
		    // One long temporary per method, created on first use and reused.
		    if (longStoreVariableGenerator == null) {
			longStoreVariableGenerator = methodGenerator
			.addLocalVariable("__long", Type.LONG,
				Utilities.getNextVariableIndex(methodGenerator),
				null, null);
		    }
		    InstructionList insertInstructions = new InstructionList();
		    insertInstructions
		    .append(InstructionFactory.createStore(Type.LONG,
			    longStoreVariableGenerator.getIndex()));
		    // Same shuffle as for DASTORE: arrayref, index becomes arrayref, arrayref, index, and
		    // the long is reloaded on top.
		    insertInstructions.append(InstructionConstants.SWAP);
		    insertInstructions.append(InstructionConstants.DUP_X1);
		    insertInstructions.append(InstructionConstants.SWAP);
		    insertInstructions
		    .append(InstructionFactory.createLoad(Type.LONG,
			    longStoreVariableGenerator.getIndex()));
		    instructions.redirectBranches(instructionHandles[counter],
		    instructions.insert(instructionHandles[counter],
			    insertInstructions));
		    // Consumes the arrayref left behind by LASTORE.
		    instructions
		    .append(instructionHandles[counter],
			    factory.createInvoke("org.bratenex.jdynpur.runtime.Tracer",
				    "arrayModified", Type.VOID,
				    new Type[] { new ObjectType(
				    "java.lang.Object") },
				    Constants.INVOKESTATIC));
		}
	    }
	}
    }



    /**
     * Appends code to mark the this instance as object created after the super constructor call.
     *
     * @param javaClass
     *            Container.
     * @param methodGenerator
     *            The method generator to modify.
     * @param constantPoolGenerator
     *            The constant pool.
     * @param factory
     *            Helper for creating instructions.
     */
    private void performConstructorPurityModifications(
	    final JavaClass javaClass, final MethodGen methodGenerator,
	    final ConstantPoolGen constantPoolGenerator,
	    final InstructionFactory factory) {
	int instructionCounter = 0;
	// Constructor calls of objects created by NEW before the super or this call (new A()
	// passed as its argument) are skipped.
	int pendingNewInstructions = 0;
	InstructionHandle firstInstruction = null;
	if (methodGenerator.getName().equals("<init>")) {
	    InstructionList instructions = methodGenerator.getInstructionList();
	    InstructionHandle[] instructionHandles = instructions
	    .getInstructionHandles();
	    if (instructions != null) {
		// Search for the invokespecial <init>
		for (; instructionCounter < instructionHandles.length; instructionCounter++) {
		    Instruction instruction = instructionHandles[instructionCounter]
		                                                 .getInstruction();
		    if (instruction instanceof NEW) {
			pendingNewInstructions++;
		    } else if (instruction instanceof INVOKESPECIAL) {
			INVOKESPECIAL invokeInstruction = (INVOKESPECIAL) instruction;
			String className = invokeInstruction
			.getClassName(constantPoolGenerator);
			if (pendingNewInstructions > 0 && invokeInstruction
				.getMethodName(constantPoolGenerator).equals("<init>")) {
			    pendingNewInstructions--;
			// The match is the superclass constructor call or a this(...) delegation. `this` can
			// be passed to objectCreated only after that call has initialized it.
			} else if (className.equals(javaClass.getSuperclassName())
				|| (className.equals(javaClass.getClassName()) && invokeInstruction
				    .getMethodName(constantPoolGenerator)
				    .equals("<init>"))) {
			    // The instructions are inserted right after this
			    // constructor call.
			    firstInstruction = instructionHandles[instructionCounter + 1];
			    break;
			}
		    }
		}
		InstructionList insertInstructions = new InstructionList();
		insertInstructions.append(InstructionFactory.createThis());
		insertInstructions.append(factory.createInvoke(
			"org.bratenex.jdynpur.runtime.Tracer", "objectCreated",
			Type.VOID,
			new Type[] { new ObjectType("java.lang.Object") },
			Constants.INVOKESTATIC));

		instructions.insert(firstInstruction, insertInstructions);

	    }


	}
    }

    /**
     * Appends code to mark objects created by NEW instructions.
     *
     * @param javaClass
     *            Container.
     * @param methodGenerator
     *            The method generator to modify.
     * @param constantPoolGenerator
     *            The constant pool.
     * @param factory
     *            Helper for creating instructions.
     */
    private void performObjectCreationTracingModifications(
	    final JavaClass javaClass, final MethodGen methodGenerator,
	    final ConstantPoolGen constantPoolGenerator,
	    final InstructionFactory factory) {
	InstructionList instructions = methodGenerator.getInstructionList();
	if (instructions != null) {
	    Stack<Integer> newInstanceInstructionStack = new Stack<Integer>();
	    InstructionHandle[] instructionHandles = instructions
	    .getInstructionHandles();
	    for (int counter = 0; counter < instructionHandles.length; counter++) {
		if (instructionHandles[counter].getInstruction() instanceof NEW) {
		    // NEW and its <init> call nest, as in new A(new B()). The stack pairs each <init> with
		    // the nearest unmatched NEW.
		    newInstanceInstructionStack.push(counter);
		    // Pattern NEW, DUP_X1, SWAP. Here the new reference is placed beneath the value
		    // already on top. The extra copy is therefore placed with DUP_X1, one slot down,
		    // instead of a plain DUP.
		    if (counter < instructionHandles.length - 2
			    && instructionHandles[counter + 1].getInstruction() instanceof DUP_X1
			    && instructionHandles[counter + 2].getInstruction() instanceof SWAP) {
			System.out
			.println("Using special handling for exception handlers.");

			instructions.append(instructionHandles[counter],
			InstructionConstants.DUP_X1);
		    } else {
			// The extra reference survives the constructor call and is consumed by objectCreated,
			// which is appended after <init>.
			instructions.append(instructionHandles[counter],
				InstructionConstants.DUP);
		    }

		} else if (instructionHandles[counter].getInstruction() instanceof INVOKESPECIAL) {
		    INVOKESPECIAL invokeInstruction = (INVOKESPECIAL) instructionHandles[counter]
		                                                                         .getInstruction();
		    if (invokeInstruction.getMethodName(constantPoolGenerator).equals(
		    "<init>")) {
			// An <init> with no pending NEW is a super() or this() call inside a constructor. Its
			// receiver is not an extra copy, so no objectCreated is appended.
			if (newInstanceInstructionStack.size() > 0) {
			    newInstanceInstructionStack.pop();
			}
			else {
			    // No matching NEW instruction, so this constructor
			    // call is not traced.
			    continue;
			}
			instructions
			.append(instructionHandles[counter],
				factory
				.createInvoke(
					"org.bratenex.jdynpur.runtime.Tracer",
					"objectCreated",
					Type.VOID,
					new Type[] { new ObjectType(
					"java.lang.Object") },
					Constants.INVOKESTATIC));
		    } else if (invokeInstruction.getMethodName(constantPoolGenerator).equals(
		    "<clinit>")) {
			System.out
			.println("Warning: Found static initializer before constructor in class "
				+ javaClass.getClassName()
				+ " method "
				+ methodGenerator.getName());
		    }

		}
	    }

	    // Every NEW got an extra reference. Leftover entries mean the stack would be unbalanced,
	    // so the class is rejected.
	    if (newInstanceInstructionStack.size() > 0) {
		throw new RuntimeException(
		"Found new instruction without matching constructor call.");
	    }

	}
    }

    /**
     * Inserts code which prints the class and method name to the console upon
     * method entry.
     *
     * @param javaClass
     *            Container.
     * @param methodGenerator
     *            The method generator to modify.
     * @param constantPoolGenerator
     *            The constant pool.
     * @param factory
     *            Helper for creating instructions.
     */
    private void performApiTracingModifications(final JavaClass javaClass,
	    final MethodGen methodGenerator,
	    final ConstantPoolGen constantPoolGenerator,
	    final InstructionFactory factory) {

	InstructionList instructions = methodGenerator.getInstructionList();
	if (instructions != null) {
	    // Skip the output when System.out is null
	    InstructionList sysoutInstructions = new InstructionList();
	    sysoutInstructions.append(factory.createFieldAccess("java.lang.System",
		    "out", new ObjectType("java.io.PrintStream"),
		    Constants.GETSTATIC));

	    // The target is set only below, once the original first instruction is known.
	    BranchInstruction branchInstruction = InstructionFactory
	    .createBranchInstruction(Constants.IFNULL, null);
	    sysoutInstructions.append(branchInstruction);

	    sysoutInstructions.append(factory.createPrintln(
		    javaClass.getClassName() + " "
		    + methodGenerator.getName()));

	    // When System.out is null, the jump skips println and lands on the original first
	    // instruction. Otherwise execution falls through the print into it.
	    branchInstruction.setTarget(instructions.getStart());

	    // Inserting without a handle places the print code before all existing code.
	    instructions.insert(sysoutInstructions);
	}
    }

    /**
     * @param methodGenerator
     *            Generator to manipulate the method.
     * @param javaClass
     *            The class the method belongs to.
     * @param constantPoolGenerator
     *            The constant pool the method belongs to.
     * @param factory
     *            Factory to create instructions.
     * @return The list of instructions that must be added at the beginning of
     *         the method.
     */
    @Override
    protected InstructionList getMethodEnterInstructions(
	    final MethodGen methodGenerator, final JavaClass javaClass,
	    final ConstantPoolGen constantPoolGenerator,
	    final InstructionFactory factory) {
	InstructionList result = new InstructionList();
	// The same identifier is pushed on entry and on exit, so the tracer can pair methodStarted
	// with methodEnded.
	result.append(new PUSH(constantPoolGenerator, identifierMap.getIdentifier(
		javaClass, methodGenerator)));
	result.append(factory.createInvoke("org.bratenex.jdynpur.runtime.Tracer", "methodStarted",
		Type.VOID, new Type[] { Type.INT }, Constants.INVOKESTATIC));
	return result;
    }

    /**
     * @param methodGenerator
     *            Generator to manipulate the method.
     * @param javaClass
     *            The class the method belongs to.
     * @param constantPoolGenerator
     *            The constant pool the method belongs to.
     * @param factory
     *            Factory to create instructions.
     * @return The list of instructions that must be added at the end of each
     *         method.
     */
    @Override
    protected InstructionList getMethodExitInstructions(
	    final MethodGen methodGenerator, final JavaClass javaClass,
	    final ConstantPoolGen constantPoolGenerator,
	    final InstructionFactory factory) {
	InstructionList result = new InstructionList();
	// Called once for the catch-all handler and once per return. Each call yields a new list that
	// can be inserted independently.
	result.append(new PUSH(constantPoolGenerator, identifierMap.getIdentifier(
		javaClass, methodGenerator)));
	result.append(factory.createInvoke("org.bratenex.jdynpur.runtime.Tracer", "methodEnded",
		Type.VOID, new Type[] { Type.INT }, Constants.INVOKESTATIC));
	return result;
    }

    /**
     * Adds instrumentation code to report started and finished methods to the
     * tracer.
     *
     * @param javaClass
     *            Container.
     * @param methodGenerator
     *            The method generator to modify.
     * @param constantPoolGenerator
     *            The constant pool.
     * @param factory
     *            Helper for creating instructions.
     */
    private void performMethodStartEndModifications(
	    final JavaClass javaClass, final MethodGen methodGenerator,
	    final ConstantPoolGen constantPoolGenerator,
	    final InstructionFactory factory) {
	InstructionList instructionList = methodGenerator.getInstructionList();
	if (instructionList != null) {
	    // Start and end are captured before the handler code is appended. This keeps the handler
	    // range away from the handler itself and from the entry code, which is prepended last.
	    InstructionHandle firstInstruction = instructionList.getStart();
	    InstructionHandle lastInstruction = instructionList.getEnd();

	    InstructionList inlineInstructions = getMethodExitInstructions(
		    methodGenerator, javaClass, constantPoolGenerator, factory);
	    LocalVariableGen exceptionVariable = methodGenerator
	    .addLocalVariable(NAME_EXCEPTIONVARIABLE, new ObjectType(
		    "java.lang.Throwable"), Utilities
		    .getNextVariableIndex(methodGenerator), null, null);
	    // Catch-all handler. It stores the Throwable, reports methodEnded, then rethrows it, so
	    // the exit is traced on exceptional paths too.
	    InstructionHandle exceptionHandlerStart = instructionList
	    .append(InstructionFactory.createStore(Type.OBJECT,
		    exceptionVariable.getIndex()));
	    instructionList.append(inlineInstructions);
	    instructionList.append(InstructionFactory.createLoad(Type.OBJECT,
		    exceptionVariable.getIndex()));
	    InstructionHandle exceptionHandlerEnd = instructionList
	    .append(InstructionConstants.ATHROW);
	    // A null catch type catches every Throwable.
	    methodGenerator.addExceptionHandler(firstInstruction, lastInstruction,
		    exceptionHandlerStart, null);
	    exceptionVariable.setStart(exceptionHandlerStart);
	    exceptionVariable.setEnd(exceptionHandlerEnd);

	    // The handles are fetched after the handler is appended. The handler ends in ATHROW, not a
	    // return, so it gets no second exit call.
	    InstructionHandle[] instructions = instructionList
	    .getInstructionHandles();
	    for (int counter = 0; counter < instructions.length; counter++) {
		// RETURN Instruction
		if (instructions[counter].getInstruction() instanceof ReturnInstruction) {
		    // A fresh list is built for each return, because an InstructionList inserted into
		    // another cannot be inserted again.
		    inlineInstructions = getMethodExitInstructions(methodGenerator,
			    javaClass, constantPoolGenerator, factory);
		    InstructionHandle inlineCodeStart = inlineInstructions
		    .getInstructionHandles()[0];
		    instructionList.insert(instructions[counter], inlineInstructions);
		    // Jumps that targeted the return now land on the exit code, so no path reaches the
		    // return without methodEnded.
		    instructionList.redirectBranches(instructions[counter],
			    inlineCodeStart);
		}
	    }
	    // Inserting without a handle prepends the list, so methodStarted runs first, before any
	    // other inserted code.
	    instructionList.insert(getMethodEnterInstructions(methodGenerator,
		    javaClass, constantPoolGenerator, factory));
	}

    }

    /**
     * Instruments all methods of the class with the purity tracing code.
     *
     * @param javaClass
     *            The original java class.
     * @param classGenerator
     *            The class generator to add code.
     * @param constantPoolGenerator
     *            The constant pool of the class.
     * @param factory
     *            Instruction factory.
     */
    @Override
    public void postProcessJavaClass(final JavaClass javaClass,
	    final ClassGen classGenerator,
	    final ConstantPoolGen constantPoolGenerator,
	    final InstructionFactory factory) {
	Method[] methods = javaClass.getMethods();
	for (int counter = 0; counter < methods.length; counter++) {

	    MethodGen methodGenerator = new MethodGen(methods[counter], javaClass
		    .getClassName(), constantPoolGenerator);

	    performFieldWriteTracingModifications(javaClass,
		    methodGenerator, constantPoolGenerator, factory);
	    performObjectCreationTracingModifications(javaClass,
		    methodGenerator, constantPoolGenerator, factory);
	    performMethodStartEndModifications(javaClass, methodGenerator,
		    constantPoolGenerator, factory);
	    performArrayCreationAndStoreTracingModifications(javaClass,
		    methodGenerator, constantPoolGenerator, factory);
	    
	    performConstructorPurityModifications(javaClass, methodGenerator, constantPoolGenerator, factory);
	    
	    // The inserted DUP and copy instructions deepen the operand stack, and new locals are
	    // added, so both limits have to be recomputed before the method is rebuilt.
	    methodGenerator.setMaxStack();
	    methodGenerator.setMaxLocals();
	    // The rebuilt method replaces the original at the same index, so the method array must
	    // stay aligned with counter.
	    Method method = methodGenerator.getMethod();
	    classGenerator.setMethodAt(method, counter);

	}
    }

}
