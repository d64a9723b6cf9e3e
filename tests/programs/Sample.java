/**
 * A program to trace: its methods are pure or impure in the ways the
 * analysers tell apart. With an argument it also calls twice().
 */
public class Sample {
    static int counter;

    private int value;

    private int[] data = new int[3];

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int[] fill(int size) {
        // fill writes only to an array it allocates itself.
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = i;
        }
        return result;
    }

    public void store(int element) {
        // Writes into an array held in a field of this object.
        data[0] = element;
    }

    public void copyTo(Sample other) {
        // Writes another object's field, through a call.
        other.setValue(value);
    }

    public int limit() {
        // The first read of Limits.max runs Limits' static initializer, which writes a static
        // field.
        return Limits.max;
    }

    public int twice() {
        return 2 * value;
    }

    public static void count() {
        // Writes a static field.
        counter++;
    }

    public static void write(int[] target, int element) {
        // Writes into an array passed in by the caller.
        target[0] = element;
    }

    /**
     * Only reads from an array passed in.
     */
    public static int read(int[] source) {
        return source[0];
    }

    public static void main(String[] args) {
        Sample sample = new Sample();
        sample.setValue(3);
        sample.getValue();
        sample.fill(4);
        sample.store(5);
        sample.copyTo(new Sample());
        sample.limit();
        count();
        int[] numbers = new int[2];
        write(numbers, 7);
        if (args.length > 0) {
            // twice() runs only when an argument is given.
            sample.twice();
        }
        // This prints "Sample read 7".
        System.out.println("Sample read " + read(numbers));
    }
}

/** Its static initializer writes a static field. */
class Limits {
    static int max = compute();

    static int compute() {
        return 10;
    }
}

/** Never loaded when Sample runs. */
class Unused {
    void run() {
    }
}
