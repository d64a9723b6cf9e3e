package org.bratenex.jdynpur.runtime;

import java.util.HashMap;
import java.util.Stack;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.AASTORE;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.ArrayType;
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
import org.apache.bcel.generic.MULTIANEWARRAY;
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
import org.bratenex.sibrelib.runtime.util.Utilities;
import org.bratenex.sibrelib.util.MutableIdentifierMap;

/**
 * This class adds instrumentation code to a class for runtime tracing.
 * 
 */
public class RuntimeBytecodeRewriter {

    /**
     * The name of the technical variable holding the exception caught by
     * the exception handler added around each method body.
     */
    private static final String NAME_EXCEPTIONVARIABLE = "___exception";

    /**
     * Maps classes and methods to identifiers. This map is filled by
     * this bytecode rewriter while rewriting, and it is the result
     * of this rewriting process.
     */
    private MutableIdentifierMap identifierMap = null;

    /**
     * Constructor.
     * 
     */
    public RuntimeBytecodeRewriter() {
        identifierMap = new MutableIdentifierMap(new HashMap<>());
    }

    /**
     * Creates a list of instructions for performing runtime tracing for a
     * field write of a 32bit field.
     * 
     * @param factory
     *            An instruction factory.
     * @return List of instructions.
     */
    private InstructionList create32BitInstructions(
            InstructionFactory factory) {
        // Operand stack before PUTFIELD is [objectref, value]; SWAP then DUP_X1 gives [objectref,
        // value, objectref], so the owner object is passed to the tracer and the original pair is
        // left for the write.
        InstructionList result = new InstructionList();
        // SWAP only works because both the object reference and the value take one stack slot
        // each; long and double values need the 64bit variant.
        result.append(InstructionConstants.SWAP);
        result.append(InstructionConstants.DUP_X1);
        result.append(factory.createInvoke("org.bratenex.jdynpur.runtime."
                + "Tracer", "fieldWritten", Type.VOID, new Type[] {
                new ObjectType("java.lang.Object") },
                Constants.INVOKESTATIC));
        return result;
    }

    /**
     * Creates a list of instructions for performing runtime tracing for a
     * field write of a 64bit (long/double) field. 
     * 
     * @param factory
     *            An instruction factory.
     * @return List of instructions.
     */
    private InstructionList create64BitInstructions(
            InstructionFactory factory) {
        // Before the write the stack is [objectref, value(2 slots)]. DUP2_X1 gives [value,
        // objectref, value], POP2 gives [value, objectref], DUP_X2 gives [objectref, value,
        // objectref].
        InstructionList result = new InstructionList();
        result.append(InstructionConstants.DUP2_X1);
        result.append(InstructionConstants.POP2);
        // DUP_X2 puts the copied reference below the two-slot value, so the stack after the tracer
        // call is again [objectref, value] as PUTFIELD expects.
        result.append(InstructionConstants.DUP_X2);
        result.append(factory.createInvoke("org.bratenex.jdynpur.runtime."
                + "Tracer", "fieldWritten", Type.VOID, new Type[] {
                new ObjectType("java.lang.Object") },
                Constants.INVOKESTATIC));
        return result;
    }

    /**
     * Creates a list of instructions for performing runtime tracing for an 
     * array store of a non-64bit (long/double) type.
     * 
     * @param factory
     *            An instruction factory.
     * @return List of instructions.
     */
    private InstructionList create32BitAStoreInstructions(
            InstructionFactory factory) {
        // Before a 32bit array store the stack is [arrayref, index, value]. DUP2_X1 gives [index,
        // value, arrayref, index, value], POP2 leaves [index, value, arrayref], and DUP_X2 gives
        // [arrayref, index, value, arrayref].
        InstructionList result = new InstructionList();
        result.append(InstructionConstants.DUP2_X1);
        result.append(InstructionConstants.POP2);
        result.append(InstructionConstants.DUP_X2);
        // The array reference on top is consumed here, so the store below still sees [arrayref,
        // index, value].
        result.append(factory.createInvoke("org.bratenex.jdynpur.runtime."
                + "Tracer", "arrayModified", Type.VOID, new Type[] {
                new ObjectType("java.lang.Object") },
                Constants.INVOKESTATIC));
        return result;
    }

    /**
     * Adds tracing code to field write instructions.
     * 
     * @param javaClass
     *            The class to be handled.
     * @param methodGenerator
     *            The method to be modified.
     * @param constantPoolGenerator
     *            Generator for the constant pool of this method.
     * @param factory
     *            An instruction factory.
     */
    private void performFieldWriteTracingModifications(JavaClass javaClass,
            MethodGen methodGenerator,
            ConstantPoolGen constantPoolGenerator,
            InstructionFactory factory) {
        InstructionList instructions = methodGenerator.getInstructionList();
        // In a constructor of an inner class, writes to fields whose name
        // contains "$" (such as the outer class reference) are not traced.
        boolean ignoreAssignmentsToOuterClassFields = false;
        // The class name check is a text test for "$", so any class whose name holds "$" counts as
        // inner here.
        if ((javaClass.getClassName().indexOf("$") != -1)
                && methodGenerator.getName().equals("<init>")) {
            ignoreAssignmentsToOuterClassFields = true;
        }
        if (instructions != null) {
            InstructionHandle[] instructionHandles = instructions
                    .getInstructionHandles();
            // The handle array is a snapshot taken before any insertion, so instructions added in
            // this loop are never visited again.
            for (int counter = 0; counter < instructionHandles.length;
                    counter++) {
                if (instructionHandles[counter].getInstruction()
                        instanceof PUTFIELD) {
                    PUTFIELD writeInstruction =
                        (PUTFIELD) instructionHandles[counter].getInstruction();
                    // Outside inner class constructors every PUTFIELD is traced; inside them only
                    // fields whose names lack "$" are traced.
                    if (!ignoreAssignmentsToOuterClassFields
                            || (writeInstruction.getFieldName(
                                    constantPoolGenerator).indexOf("$")) == -1) {
                        // Size is counted in stack slots: 1 for every type except long and double,
                        // which take 2.
                        // Jumps to the write are redirected to the inserted code, so that a
                        // value from a conditional expression is traced as well.
                        if (writeInstruction.getFieldType(constantPoolGenerator)
                                .getSize() == 1) {
                            // All non-long data is transported via 32bit values
                            instructions.redirectBranches(instructionHandles[counter],
                                    instructions.insert(instructionHandles[counter],
                                    create32BitInstructions(factory)));
                        } else {
                            instructions.redirectBranches(instructionHandles[counter],
                                    instructions.insert(instructionHandles[counter],
                                    create64BitInstructions(factory)));
                        }
                    }
                } else if (instructionHandles[counter].getInstruction()
                        instanceof PUTSTATIC) {
                    // A static write has no owner object, so the tracer is called with no
                    // arguments and the stack is left unchanged.
                    instructions.redirectBranches(instructionHandles[counter],
                            instructions.insert(instructionHandles[counter],
                            factory.createInvoke(
                            "org.bratenex.jdynpur.runtime." + "Tracer",
                            "staticFieldWritten",
                            Type.VOID, new Type[] {  }, Constants.INVOKESTATIC)));
                }
            }
        }
    }

    /**
     * Adds tracing code to multi array creation instructions.
     * 
     * @param javaClass
     *            The class to be handled.
     * @param methodGenerator
     *            The method to be modified.
     * @param constantPoolGenerator
     *            Generator for the constant pool of this method.
     * @param factory
     *            An instruction factory.
     */
    private void performMultiArrayCreationTracingModifications(
            JavaClass javaClass,
            MethodGen methodGenerator,
            ConstantPoolGen constantPoolGenerator,
            InstructionFactory factory) {
        // Add tracing code for multi array creation
        InstructionList instructions = methodGenerator.getInstructionList();
        if (instructions != null) {
            InstructionHandle[] instructionHandles = instructions
                    .getInstructionHandles();
            for (int counter = 0; counter < instructionHandles.length;
                    counter++) {
                Instruction instruction = instructionHandles[counter]
                        .getInstruction();
                if (instruction instanceof MULTIANEWARRAY) {
                    MULTIANEWARRAY multiNewObjectArray =
                        (MULTIANEWARRAY) instruction;
                    // The created array is traced, and its nested arrays are
                    // added recursively
                    InstructionList insertInstructions = new InstructionList();

                    // Two copies of the new array are made: one is consumed by arrayCreated and
                    // one by addArraysRecursively, leaving the original for the code that follows.
                    insertInstructions.append(InstructionConstants.DUP);
                    insertInstructions.append(InstructionConstants.DUP);
                    insertInstructions.append(factory
                            .createInvoke("org.bratenex.jdynpur."
                                    + "runtime.Tracer", "arrayCreated",
                                    Type.VOID, new Type[] {
                                    new ObjectType("java.lang.Object") },
                                    Constants.INVOKESTATIC));
                    // The pushed depth is the dimension count minus two. A three-dimensional array
                    // creation passes 1; a two-dimensional one passes 0.
                    insertInstructions.append(new PUSH(constantPoolGenerator,
                            (multiNewObjectArray.getDimensions() - 2)));
                    insertInstructions
                            .append(factory
                                    .createInvoke(
                                            "org.bratenex.jdynpur.runtime."
                                                    + "Tracer", "addArraysRecursively",
                                            Type.VOID, new Type[] {
                                                    new ArrayType(new ObjectType(
                                                            "java.lang.Object"), 1),
                                                    Type.INT }, Constants.INVOKESTATIC));
                    // The code goes after MULTIANEWARRAY because the array reference only exists
                    // once that instruction has run.
                    instructions.append(instructionHandles[counter],
                            insertInstructions);
                }
            }
        }
    }

    /**
     * Adds tracing code to array creation instructions. This does not handle
     * multi array creation which is done in another method.
     * 
     * @param javaClass
     *            The class to be handled.
     * @param methodGenerator
     *            The method to be modified.
     * @param constantPoolGenerator
     *            Generator for the constant pool of this method.
     * @param factory
     *            An instruction factory.
     */
    private void performArrayCreationAndStoreTracingModifications(
            JavaClass javaClass,
            MethodGen methodGenerator,
            ConstantPoolGen constantPoolGenerator,
            InstructionFactory factory) {
        // We allocate variables that are used in case of double/longs for local
        // usage and give them an unique name even though it is not required
        // that they have an unique name.
        LocalVariableGen doubleStoreVariableGenerator = null;
        // Each of the two locals is added at most once per method and shared by every store of its
        // type.
        LocalVariableGen longStoreVariableGenerator = null;
        // Add tracing code for array creation and array stores
        InstructionList instructions = methodGenerator.getInstructionList();
        if (instructions != null) {
            InstructionHandle[] instructionHandles = instructions
                    .getInstructionHandles();
            for (int counter = 0; counter < instructionHandles.length;
                    counter++) {
                Instruction instruction = instructionHandles[counter]
                        .getInstruction();
                if ((instruction instanceof NEWARRAY)
                        || (instruction instanceof ANEWARRAY)) {
                    InstructionList insertInstructions = new InstructionList();
                    // We create an array
                    insertInstructions.append(InstructionConstants.DUP);
                    insertInstructions.append(factory
                            .createInvoke("org.bratenex.jdynpur.runtime."
                                    + "Tracer", "arrayCreated",
                                    Type.VOID, new Type[] {
                                    new ObjectType("java.lang.Object") },
                                    Constants.INVOKESTATIC));
                    // The tracing call is appended after the creation so that it receives the new
                    // array reference.
                    instructions.append(instructionHandles[counter],
                            insertInstructions);
                } else if ((instruction instanceof AASTORE)
                        || (instruction instanceof BASTORE)
                        || (instruction instanceof CASTORE)
                        || (instruction instanceof FASTORE)
                        || (instruction instanceof IASTORE)
                        || (instruction instanceof SASTORE)) {
                    // All other data types that are not longs can be handled
                    // in the same way; jumps to the store take the inserted code too
                    instructions.redirectBranches(instructionHandles[counter],
                            instructions.insert(instructionHandles[counter],
                            create32BitAStoreInstructions(factory)));
                } else if (instruction instanceof DASTORE) {
                    // A double value takes two slots, so the stack shuffle used for 32bit stores
                    // cannot move it; it is parked in a local variable instead.
                    if (doubleStoreVariableGenerator == null) {
                        doubleStoreVariableGenerator = methodGenerator
                        .addLocalVariable("__double", Type.DOUBLE,
                                Utilities.getNextVariableIndex(
                                        methodGenerator), null, null);
                    }
                    InstructionList insertInstructions = new InstructionList();
                    // Stack [arrayref, index, double] becomes [arrayref, index] after the store to
                    // the local. SWAP, DUP_X1, SWAP turns that into [arrayref, arrayref, index],
                    // and the load then restores the value on top.
                    insertInstructions.append(InstructionFactory.createStore(
                            Type.DOUBLE, doubleStoreVariableGenerator.getIndex()));
                    insertInstructions.append(InstructionConstants.SWAP);
                    insertInstructions.append(InstructionConstants.DUP_X1);
                    insertInstructions.append(InstructionConstants.SWAP);
                    insertInstructions.append(InstructionFactory.createLoad(
                            Type.DOUBLE, doubleStoreVariableGenerator.getIndex()));
                    // The shuffle goes before DASTORE, and jumps to the store take it too. The
                    // tracer call goes after it and takes the array reference that was left below
                    // the stored operands.
                    instructions.redirectBranches(instructionHandles[counter],
                            instructions.insert(instructionHandles[counter],
                            insertInstructions));
                    instructions.append(instructionHandles[counter],
                            factory.createInvoke("org.bratenex.jdynpur.runtime."
                                    + "Tracer", "arrayModified", Type.VOID,
                                    new Type[] { new ObjectType("java.lang.Object") },
                                    Constants.INVOKESTATIC));
                } else if (instruction instanceof LASTORE) {
                    // This works the same way as the double case: a long takes two slots and is
                    // parked in its own local during the shuffle.
                    if (longStoreVariableGenerator == null) {
                        longStoreVariableGenerator = methodGenerator
                        .addLocalVariable("__long", Type.LONG,
                                Utilities.getNextVariableIndex(
                                        methodGenerator), null, null);
                    }
                    InstructionList insertInstructions = new InstructionList();
                    // Stack [arrayref, index, long] becomes [arrayref, arrayref, index, long]
                    // after the store, the swaps and the load, so one array reference is left for
                    // arrayModified after LASTORE.
                    insertInstructions.append(InstructionFactory.createStore(
                            Type.LONG, longStoreVariableGenerator.getIndex()));
                    insertInstructions.append(InstructionConstants.SWAP);
                    insertInstructions.append(InstructionConstants.DUP_X1);
                    insertInstructions.append(InstructionConstants.SWAP);
                    insertInstructions.append(InstructionFactory.createLoad(
                            Type.LONG, longStoreVariableGenerator.getIndex()));
                    instructions.redirectBranches(instructionHandles[counter],
                            instructions.insert(instructionHandles[counter],
                            insertInstructions));
                    instructions.append(instructionHandles[counter],
                            factory.createInvoke("org.bratenex.jdynpur.runtime."
                                    + "Tracer", "arrayModified", Type.VOID,
                                    new Type[] { new ObjectType("java.lang.Object") },
                                    Constants.INVOKESTATIC));
                }
            }
        }
    }

    /**
     * Adds tracing code to object creation instructions.
     * 
     * @param javaClass
     *            The class to be handled.
     * @param methodGenerator
     *            The method to be modified.
     * @param constantPoolGenerator
     *            Generator for the constant pool of this method.
     * @param factory
     *            An instruction factory.
     */
    private void performObjectCreationTracingModifications(JavaClass javaClass,
            MethodGen methodGenerator,
            ConstantPoolGen constantPoolGenerator,
            InstructionFactory factory) {
        // Add tracing code for object creation
        InstructionList instructions = methodGenerator.getInstructionList();
        if (instructions != null) {
            // A NEW instruction followed by DUP_X1 and SWAP gets a DUP_X1
            // instead of a DUP appended
            InstructionHandle[] instructionHandles = instructions
                    .getInstructionHandles();
            // This stack pairs each NEW with the next INVOKESPECIAL <init> call. Every NEW pushes
            // an entry and every constructor call pops one.
            Stack<Integer> newInstanceInstructionStack =
                new Stack<Integer>();
            for (int counter = 0; counter < instructionHandles.length;
                    counter++) 
            {
                if (instructionHandles[counter].getInstruction()
                        instanceof NEW) {
                    newInstanceInstructionStack.push(counter);
                    // The bound check makes sure both handles that follow exist before they are
                    // looked at.
                    if ((counter < (instructionHandles.length - 2))
                        && ( instructionHandles[counter+1].getInstruction()
                             instanceof DUP_X1 )
                        && ( instructionHandles[counter+2].getInstruction()
                             instanceof SWAP) )
                    {
                        // When a NEW is followed by DUP_X1 and SWAP, an extra DUP_X1 is appended
                        // in place of the plain DUP. The inserted copy of the reference is what
                        // objectCreated later takes once the constructor has run.
                        instructions.append(instructionHandles[counter],
                            InstructionConstants.DUP_X1);
                    } else {
                        // The extra copy of the new reference stays on the stack until the
                        // matching constructor call returns, and objectCreated then takes it.
                        instructions.append(instructionHandles[counter],
                                InstructionConstants.DUP);
                    }
                } else if ((instructionHandles[counter].getInstruction()
                        instanceof INVOKESPECIAL)) {
                    INVOKESPECIAL invokeInstruction = (INVOKESPECIAL)
                        (instructionHandles[counter]).getInstruction();
                    if (invokeInstruction.getMethodName(constantPoolGenerator)
                            .equals("<init>")) {
                        // A constructor call with no pending NEW, such as a super or this call, is
                        // not traced here. That case is handled in the constructor purity step.
                        if (newInstanceInstructionStack.size() > 0) {
                            newInstanceInstructionStack.pop();
                            instructions.append(instructionHandles[counter],
                                    factory.createInvoke(
                                    "org.bratenex.jdynpur.runtime." +
                                    "Tracer", "objectCreated",
                                    Type.VOID, new Type[] 
                                 { new ObjectType("java.lang.Object") },
                                 Constants.INVOKESTATIC));
                        }
                    } else if (invokeInstruction.getMethodName(
                            constantPoolGenerator).equals("<clinit>")) {
                        // This only prints a warning and does not change the method.
                        System.out.println("Warning: Found static"
                           + " initializer before constructor in class "
                                + javaClass.getClassName() + " method "
                                + methodGenerator.getName());
                    }
                }
            }
            // A NEW with no matching constructor call would leave its extra stack copy unused, so
            // rewriting stops with an exception.
            if (newInstanceInstructionStack.size() > 0) {
                throw new RuntimeException("Found new instruction without"
                        + " matching constructor call.");
            }
        }
    }

    /**
     * Adds tracing code to API method calls.
     * 
     * @param javaClass
     *            The class to be handled.
     * @param methodGenerator
     *            The method to be modified.
     * @param constantPoolGenerator
     *            Generator for the constant pool of this method.
     * @param factory
     *            An instruction factory.
     */
    private void performApiTracingModifications(JavaClass javaClass,
            MethodGen methodGenerator,
            ConstantPoolGen constantPoolGenerator,
            InstructionFactory factory) {
        InstructionList instructions = methodGenerator
                .getInstructionList();
        if (instructions != null) {
            // This is a prologue that prints the class and method name through System.out. IFNULL
            // skips the print when System.out is null.
            InstructionList sysoutInstructions = new InstructionList();
            sysoutInstructions.append(factory.createFieldAccess(
                    "java.lang.System", "out", new ObjectType(
                            "java.io.PrintStream"), Constants.GETSTATIC));
            BranchInstruction branchInstruction = InstructionFactory
                    .createBranchInstruction(Constants.IFNULL, null);
            sysoutInstructions.append(branchInstruction);
            sysoutInstructions.append(factory.createPrintln(javaClass
                    .getClassName()
                    + " " + methodGenerator.getName()));
            // The branch targets the old first instruction, so both paths then join the original
            // body. The prologue is inserted in front of it.
            branchInstruction.setTarget(instructions.getStart());
            instructions.insert(sysoutInstructions);
        }
    }

    /**
     * Gets a list of instructions that is inserted at the beginning of every
     * method for tracing.
     * 
     * @param methodGenerator
     *            The method to be modified.
     * @param javaClass
     *            The class to be handled.
     * @param constantPoolGenerator
     *            Generator for the constant pool of this method.
     * @param factory
     *            An instruction factory.
     * @return An instruction list.
     */
    protected InstructionList getMethodEnterInstructions(
            MethodGen methodGenerator, JavaClass javaClass,
            ConstantPoolGen constantPoolGenerator, 
            InstructionFactory factory) {
        InstructionList result = new InstructionList();
        // The method identifier is pushed as an int constant, and the map must already hold an
        // entry for this method.
        result.append(new PUSH(constantPoolGenerator, identifierMap
                .getIdentifier(javaClass, methodGenerator)));
        // Constructors are reported as static starts, because "this" cannot be passed out before
        // the super constructor call has run.
        if (methodGenerator.isStatic()
                || methodGenerator.getName().equals("<init>")) {
            result.append(factory.createInvoke("org.bratenex.jdynpur."
                    + "runtime.Tracer", "staticMethodStarted", 
                    Type.VOID, new Type[] { Type.INT }, 
                    Constants.INVOKESTATIC));
        } else {
            // For instance methods "this" is passed as the second argument after the identifier.
            result.append(InstructionFactory.createThis());
            result.append(factory.createInvoke("org.bratenex.jdynpur."
                    + "runtime.Tracer", "dynamicMethodStarted", 
                    Type.VOID, new Type[] { Type.INT, Type.OBJECT }, 
                    Constants.INVOKESTATIC));
        }
        return result;
    }

    /**
     * Gets a list of instructions that is inserted before all possible exit
     * points of a method (a RETURN-Instruction or in the exception handler).
     * 
     * @param methodGenerator
     *            The method to be modified.
     * @param javaClass
     *            The class to be handled.
     * @param constantPoolGenerator
     *            Generator for the constant pool of this method.
     * @param factory
     *            An instruction factory.
     * @return An instruction list.
     */
    protected InstructionList getMethodExitInstructions(
            MethodGen methodGenerator, JavaClass javaClass,
            ConstantPoolGen constantPoolGenerator, 
            InstructionFactory factory) {
        InstructionList result = new InstructionList();
        result.append(new PUSH(constantPoolGenerator, identifierMap
                .getIdentifier(javaClass, methodGenerator)));
        // The static or dynamic choice here must match the one in getMethodEnterInstructions, so
        // that start and end events pair up.
        if (methodGenerator.isStatic()
                || methodGenerator.getName().equals("<init>")) {
            result.append(factory.createInvoke("org.bratenex.jdynpur."
                    + "runtime.Tracer", "staticMethodEnded", 
                    Type.VOID, new Type[] { Type.INT }, 
                    Constants.INVOKESTATIC));
        } else {
            result.append(factory.createInvoke("org.bratenex.jdynpur."
                    + "runtime.Tracer", "dynamicMethodEnded", 
                    Type.VOID, new Type[] { Type.INT }, 
                    Constants.INVOKESTATIC));
        }
        return result;
    }

    /**
     * Adds tracing code to trace calling and ending of all methods and
     * constructors.
     * 
     * @param javaClass
     *            The class to be handled.
     * @param methodGenerator
     *            The method to be modified.
     * @param constantPoolGenerator
     *            Generator for the constant pool of this method.
     * @param factory
     *            An instruction factory.
     */
    private void performMethodStartEndModifications(JavaClass javaClass,
            MethodGen methodGenerator, ConstantPoolGen constantPoolGenerator,
            InstructionFactory factory) {
        InstructionList instructionList = methodGenerator
                .getInstructionList();
        if (instructionList != null) {
            // Range covered by the added exception handler
            InstructionHandle firstInstruction = instructionList.getStart();
            InstructionHandle lastInstruction = instructionList.getEnd();
            // Both calls have to generate the same instruction list.
            InstructionList inlineInstructions = getMethodExitInstructions(
                    methodGenerator, javaClass, constantPoolGenerator, factory);
            // The exception local is added past all existing locals, so it cannot overwrite a
            // variable the method already uses.
            LocalVariableGen exceptionVariable = methodGenerator
            .addLocalVariable(NAME_EXCEPTIONVARIABLE, new ObjectType(
                    "java.lang.Throwable"), Utilities.getNextVariableIndex(
                    methodGenerator), null, null);
            // Store the exception in a local variable
            InstructionHandle exceptionHandlerStart = instructionList
                    .append(InstructionFactory.createStore(Type.OBJECT,
                            exceptionVariable.getIndex()));
            instructionList.append(inlineInstructions);
            instructionList.append(InstructionFactory.createLoad(Type.OBJECT,
                    exceptionVariable.getIndex()));
            InstructionHandle exceptionHandlerEnd = instructionList
                    .append(InstructionConstants.ATHROW);
            // A null catch type catches every Throwable, so exits by exception are also traced.
            methodGenerator.addExceptionHandler(firstInstruction,
                    lastInstruction, exceptionHandlerStart, null);
            exceptionVariable.setStart(exceptionHandlerStart);
            exceptionVariable.setEnd(exceptionHandlerEnd);
            // Now all RETURN instructions - exit points of the method - are
            // handled to call the method exit tracing before the return.
            // To catch all exits, and not only one out the three types of
            // return, all instructions that implement ReturnInstructions
            // are matched.
            // Branches to a return are redirected to the inserted code.
            InstructionHandle[] instructions = instructionList
                    .getInstructionHandles();
            // The snapshot includes the handler code added above. That code ends in ATHROW, which
            // is not a ReturnInstruction, so it gets no extra exit code.
            for (int counter = 0; counter < instructions.length; counter++) {
                if (instructions[counter].getInstruction()
                        instanceof ReturnInstruction) {
                    // We create a _new_ code, otherwise _one_ instance of
                    // InstructionHandle would refer to different instructions
                    inlineInstructions = getMethodExitInstructions(
                            methodGenerator, javaClass, constantPoolGenerator,
                            factory);
                    InstructionHandle inlineCodeStart = inlineInstructions
                            .getInstructionHandles()[0];
                    // The exit code is inserted before the return. It only pushes and pops its own
                    // int, so the return value below it is kept.
                    instructionList.insert(instructions[counter],
                            inlineInstructions);
                    // Jumps that targeted the return now target the exit code, so a branch never
                    // skips the end event.
                    instructionList.redirectBranches(instructions[counter],
                            inlineCodeStart);
                }
            }
            // This method has to be called after the handling of the exit
            // points of the method, as otherwise all the return instructions
            // that were handled before would now get inline code before them
            // as they would have to jump to the first instruction added by this
            // method...
            // ..that is a return instruction if the method body was empty before
            instructionList.insert(getMethodEnterInstructions(methodGenerator,
                    javaClass, constantPoolGenerator, factory));
        }
    }

    /**
     * Adds tracing code to constructors to trace the object creation right
     * after the super or this constructor call.
     * 
     * @param javaClass
     *            The class to be handled.
     * @param methodGenerator
     *            The method to be modified.
     * @param constantPoolGenerator
     *            Generator for the constant pool of this method.
     * @param factory
     *            An instruction factory.
     */
    private void performConstructorPurityModifications(JavaClass javaClass,
            MethodGen methodGenerator, ConstantPoolGen constantPoolGenerator,
            InstructionFactory factory) {
        // When no matching constructor call is found, firstInstruction stays null and the insert
        // is made at the start of the list.
        int instructionCounter = 0;
        // Constructor calls of objects created by NEW before the super or this call
        // (new A() passed as its argument) are skipped.
        int pendingNewInstructions = 0;
        InstructionHandle firstInstruction = null;
        if (methodGenerator.getName().equals("<init>")) {
            InstructionList instructions = methodGenerator.getInstructionList();
            // The handles are read before the null check, so a constructor without code would fail
            // on this line.
            InstructionHandle[] instructionHandles = instructions
                    .getInstructionHandles();
            if (instructions != null) {
                while (instructionCounter < instructionHandles.length) {
                    Instruction instruction = instructionHandles
                            [instructionCounter].getInstruction();
                    if (instruction instanceof NEW) {
                        pendingNewInstructions++;
                    } else if (instruction instanceof INVOKESPECIAL) {
                        INVOKESPECIAL invokeInstruction =
                            (INVOKESPECIAL) instruction;
                        String className = invokeInstruction
                                .getClassName(constantPoolGenerator);
                        if (pendingNewInstructions > 0 && invokeInstruction
                                .getMethodName(constantPoolGenerator).equals("<init>")) {
                            pendingNewInstructions--;
                        // A match is either any INVOKESPECIAL on the superclass or an <init> call
                        // on this same class. The superclass match does not check the method name.
                        } else if (className.equals(javaClass.getSuperclassName())
                                || ((className.equals(javaClass.getClassName())
                                && (invokeInstruction
                                        .getMethodName(constantPoolGenerator)
                                        .equals("<init>"))))) {
                            // The this-object is assumed to be initialized
                            // after this call
                            firstInstruction = instructionHandles
                                    [instructionCounter + 1];
                            break;
                        }
                    }
                    instructionCounter++;
                }
                InstructionList insertInstructions = new InstructionList();
                insertInstructions.append(InstructionFactory.createThis());
                insertInstructions.append(factory.createInvoke(
                        "org.bratenex.jdynpur." + "runtime.Tracer",
                        "objectCreated", Type.VOID, new Type[]
                        { new ObjectType("java.lang.Object") },
                        Constants.INVOKESTATIC));
                instructions.insert(firstInstruction,
                        insertInstructions);
            }
        }
    }

    /**
     * Enables instrumentation code for runtime tracing for the methods of
     * the given class.
     * 
     * @param javaClass
     *            The class to be handled.
     * @param classGenerator
     *            The class object (used to set the changed method on)
     * @param constantPoolGenerator
     *            Generator for the constant pool of this method.
     * @param factory
     *            An instruction factory.
     */
    public void postProcessJavaClass(JavaClass javaClass,
            ClassGen classGenerator, ConstantPoolGen constantPoolGenerator,
            InstructionFactory factory) { 	
        // Identifiers must be registered before any method is rewritten, because the entry and
        // exit code look them up.
        identifierMap.addClassAndMethods(javaClass);
        Method[] methods = javaClass.getMethods();
        for (int counter = 0; counter < methods.length; counter++) {
            MethodGen methodGenerator = new MethodGen(methods[counter], 
                    javaClass.getClassName(), constantPoolGenerator);
            // The order of these steps matters. The entry and exit step wraps the whole body, so
            // the later steps also act on the exit code it added. Object creation must run before
            // it.
            performFieldWriteTracingModifications(javaClass, methodGenerator,
                    constantPoolGenerator, factory);
            performObjectCreationTracingModifications(javaClass, methodGenerator,
                    constantPoolGenerator, factory);
            // This step adds a local variable for the exception. Later steps read the next free
            // index again, so their locals do not clash with it.
            performMethodStartEndModifications(javaClass, methodGenerator,
                    constantPoolGenerator, factory);
            performArrayCreationAndStoreTracingModifications(javaClass, methodGenerator,
                    constantPoolGenerator, factory);
            performConstructorPurityModifications(javaClass, methodGenerator,
                    constantPoolGenerator, factory);
            performMultiArrayCreationTracingModifications(javaClass, 
                        methodGenerator, constantPoolGenerator, factory);
            // The stack and local sizes must be recomputed, because every step adds stack use and
            // some add locals.
            methodGenerator.setMaxStack();
            methodGenerator.setMaxLocals();
            Method method = methodGenerator.getMethod();
            // The rewritten method replaces the original at the same index, so the method order in
            // the class stays the same.
            classGenerator.setMethodAt(method, counter);
        }
    }

    /**
     * @return the identifier map that maps classes and methods to identifiers.
     */
    public MutableIdentifierMap getIdentifierMap() {
        return identifierMap;
    }
}
