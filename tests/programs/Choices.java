/**
 * A program to trace: its stores take the value of a conditional expression,
 * so that a jump lands on the store itself, and its constructors hand a new
 * object of their own class or of their superclass on to this() or super().
 * With an argument, next() runs on a Base in place of a Choices.
 */
public class Choices extends Base {
    static int flag;

    int value;

    long wide;

    Choices(Base next) {
        // A new object of the superclass is built as the argument to super().
        super(new Base(next));
    }

    Choices() {
        // A new Choices is built as the argument to this(), before this object's constructors have
        // run.
        this(new Choices(null));
    }

    void choose(boolean first) {
        // Both branches jump to the same putfield, so the jump lands on the store itself.
        value = first ? 1 : 2;
    }

    void widen(boolean first) {
        // The same pattern with a long, a two-slot value.
        wide = first ? 1L : 2L;
    }

    static void flag(boolean first) {
        flag = first ? 1 : 2;
    }

    static void mark(int[] target, boolean first) {
        // The same pattern with an int array store.
        target[0] = first ? 1 : 2;
    }

    static void name(Object[] target, boolean first) {
        // The same pattern with a reference array store.
        target[0] = first ? "first" : "second";
    }

    static void measure(long[] longs, double[] doubles, boolean first) {
        longs[0] = first ? 1L : 2L;
        doubles[0] = first ? 1.0 : 2.0;
    }

    static void poke(Choices[] all) {
        // Writes a field of an object read out of an array.
        all[0].value = 5;
    }

    public static void main(String[] args) {
        Choices choices = new Choices();
        choices.choose(true);
        choices.widen(true);
        flag(true);
        int[] ints = new int[1];
        mark(ints, true);
        Object[] names = new Object[1];
        name(names, true);
        long[] longs = new long[1];
        double[] doubles = new double[1];
        measure(longs, doubles, true);
        Choices[] all = {choices};
        poke(all);
        // next() is not overridden, so Base.next() runs either way and returns non-null. The line
        // printed is "Choices 1first11.05true".
        Base last = args.length > 0 ? new Base(choices) : choices;
        System.out.println("Choices " + ints[0] + names[0] + longs[0] + doubles[0] + choices.value
                + (last.next() != null));
    }
}

/** Keeps the object it is given. */
class Base {
    Base next;

    Base(Base next) {
        this.next = next;
    }

    Base next() {
        return next;
    }
}
