package format;

public interface StringifyStrategy {
    String stringify(StackTraceElement[] trace);
}
