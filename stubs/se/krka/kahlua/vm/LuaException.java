// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

public class LuaException extends RuntimeException {
    public Object errorMessage;

    public LuaException(Object errorMessage) {
        super(String.valueOf(errorMessage));
        this.errorMessage = errorMessage;
    }
}
