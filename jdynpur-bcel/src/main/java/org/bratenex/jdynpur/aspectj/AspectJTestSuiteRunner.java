/*
 * Runs a suite of compiler tests as external processes, one after another. main creates or empties
 * the Automata directory, reads the tests from the XML suite file and passes each test to
 * executeProcess together with a running number. executeProcess writes a marker file named after
 * that number and starts the compiler with the test's command line. It then waits up to 100
 * seconds for a ProcessWaiter, running on the shared thread pool, to finish with the process.
 */
package org.bratenex.jdynpur.aspectj;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.bratenex.jdynpur.util.ContinuousStreamMonitor;

public class AspectJTestSuiteRunner {

    public static final int RET_TIMEOUT = -1111;

    /**
     * Waits for one process on a pool thread while two monitors are each given one of its streams
     * and a separate buffer. On normal completion it returns standard output and error joined by
     * "|". If interrupted, it returns null in every branch, after checking whether the process has
     * ended and, if it has not, destroying it.
     */
    private static class ProcessWaiter implements Callable<StringBuffer> {

        private Process process;

        private String name = null;

        private ProcessWaiter(Process process, String name) {
            this.process = process;
            this.name = name;
        }

        public StringBuffer call() throws IOException, InterruptedException {
            StringBuffer outputStreamOutput = new StringBuffer(1000);
            StringBuffer errorStreamOutput = new StringBuffer(1000);
            ContinuousStreamMonitor outputStreamMonitor = new ContinuousStreamMonitor(
                    process.getInputStream(), outputStreamOutput, true);
            ContinuousStreamMonitor errorStreamMonitor = new ContinuousStreamMonitor(
                    process.getErrorStream(), errorStreamOutput, true);
            outputStreamMonitor.start();
            errorStreamMonitor.start();

            try {
                process.waitFor();
                // The monitors may still hold output the process wrote before it ended.
                outputStreamMonitor.join();
                errorStreamMonitor.join();
                System.out.println("Process \"" + name
                        + "\" finished successfully.");
            } catch (InterruptedException wakeUp) {
                System.out.println("Process \"" + name
                        + "\" was interrupted");
                try {
                    // exitValue throws IllegalThreadStateException while the process still runs,
                    // so reaching this return means it has already ended and nothing needs
                    // destroying.
                    process.exitValue();
                    return null ;
                } catch (IllegalThreadStateException notYetFinishedException) {
                    System.out.println("Process \"" + name
                            + "\" has not yet finished.");
                }
                // still running after the interrupt: kill it and give it a moment
                process.destroy();
                try {
                    // One second is the only grace period; if the process has still not exited
                    // afterwards, the waiter returns null anyway.
                    Thread.sleep(1000);
                } catch (InterruptedException wakeUpAgain) {
                    System.out.println("Process \"" + name
                            + "\" woken up while waiting for destroy.");
                }
                try {
                    process.exitValue();
                    return null ;
                } catch (IllegalThreadStateException stillNotFinishedException) {
                    System.out.println("Process \"" + name
                            + "\" still not finished.");
                    return null ;
                }

            }
            return new StringBuffer(outputStreamOutput.toString() + "|"
                    + errorStreamOutput.toString());
        }
    }

    private static int lockFileCounter = 0;

    /**
     * Works relative to the current working directory: it creates Automata if it is absent, and
     * otherwise deletes its contents but keeps the directory.
     */
    protected static void initFilesBeforeTestSuiteRun() throws IOException {
        File automataDirectory = new File("Automata");
        if (!automataDirectory.exists()) {
            automataDirectory.mkdirs();
        } else {
            FileUtils.cleanDirectory(new File("Automata"));
        }
    }

    /**
     * Deletes every file in the working directory whose name starts with "suffix_", then creates
     * an empty one for this test, so only one marker exists at a time; suffix "3" leaves just
     * "suffix_3".
     */
    protected static void initFilesBeforeTest(String suffix) throws IOException {
        File currentDirectory = new File("./");
        File[] children = currentDirectory.listFiles();
        for (int counter = 0; counter < children.length; counter++) {
            if (children[counter].getName().startsWith("suffix_")) {
                children[counter].delete();
            }
        }
        File suffixFile = new File(currentDirectory.getAbsolutePath()
                + File.separator + "suffix_" + suffix);
        FileUtils.touch(suffixFile);
        System.out.println("Generated suffix file " + suffixFile.getName());
    }

    /**
     * The single ProcessBuilder is reused, so its command is replaced for every test; its working
     * directory is never set, so the process inherits this one's. An IOException from
     * initFilesBeforeTest propagates to the caller, while failures after that point are caught
     * here and only printed.
     */
    protected static void executeProcess(final ProcessBuilder processBuilder,
            final AspectJTest test, final ExecutorService executorService,
            String suffix) throws IOException {
        Process process = null;
        int returnCode;

        System.out.println("Executing test " + test.getTitle());
        initFilesBeforeTest(suffix);
        processBuilder.command(test
                .getCommandLine("/scratch2/builduser/dynpur/testsuite/ajc_1.1b4"));
        String programOutput;
        Future<StringBuffer> callResult = null;
        try {
            process = processBuilder.start();

            String processName = test.getTitle();
            ProcessWaiter processWaiter = new ProcessWaiter(process, processName);
            callResult = executorService.submit(processWaiter);
            
            // Blocks for at most 100 seconds; when the waiter returns its output, waitFor has
            // already completed, so exitValue does not throw here.
            programOutput = callResult.get(100, TimeUnit.SECONDS).toString();
            returnCode = process.exitValue();
            System.out.println("Test finished with return code " + returnCode);
            System.out.println("Program output: " + programOutput);
        } catch (TimeoutException exception) {
            System.out.println("Test run hit timeout. Trying network shutdown.");
            // The interrupted waiter destroys the process that is still running.
            callResult.cancel(true);
            programOutput = null;
        } catch (Exception executionException) {
            System.out.println("An exception occured running the test: " + 
                    executionException.getClass().getName());
            executionException.printStackTrace();
            programOutput = null;
            returnCode = -1;
        }
    }

    /**
     * Maps each file's name to the file; when two files share a name, the later one in the array
     * wins.
     */
    public static HashMap<String, File> getFileNameMap(final File[] files) {
        HashMap<String, File> result = new HashMap<String, File>();
        for (int counter = 0; counter < files.length; counter++) {
            result.put(files[counter].getName(), files[counter]);
        }
        return result;
    }

    public static void main(final String[] args) throws Exception {
        // Gives test n the marker suffix "n", counting from 0 in the order the set iterates, which
        // is HashSet order rather than the order in the suite file.
        int counter = 0;
        if (args.length != 1) {
            System.out
                    .println("Usage: java org.bratenex.jdynpur.aspectj.AspectJTestSuiteRunner <testsuite>");
        } else {
            initFilesBeforeTestSuiteRun();
            XMLAspectJTestFileReader testFileReader = new XMLAspectJTestFileReader(
                    args[0]);
            testFileReader.parseFile();
            Iterator<AspectJTest> testIterator = testFileReader.getTests().iterator();
            ExecutorService executorService = Executors.newCachedThreadPool();
            ProcessBuilder processBuilder = new ProcessBuilder();
            while (testIterator.hasNext()) {
                AspectJTest test = testIterator.next();
                executeProcess(processBuilder, test, executorService,
                        Integer.toString(counter));
                counter++;
            }
        }
    }

    private static class TestCaseExecutor implements Runnable {
        private ProcessBuilder processBuilder;
        private AspectJTest test;
        private ExecutorService executorService;
        private int testCaseNumber;
        public TestCaseExecutor(ExecutorService service, ProcessBuilder builder, AspectJTest test, int number) {
            executorService = service;
            processBuilder = builder;
            this.test = test;
            this.testCaseNumber = number;
        }
        public void run() {
            try {
                executeProcess(processBuilder, test, executorService, Integer.toString(testCaseNumber));
            } catch (Exception executionException) {
                System.out.println("An exception occured running test " + testCaseNumber);
                executionException.printStackTrace(System.out);
            }
        }
    }

}
