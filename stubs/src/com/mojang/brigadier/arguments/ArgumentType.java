// Stand-in for Brigadier's ArgumentType: reads one argument from a command line.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** The end of the argument that starts at {@code start}, or -1 when there is none. */
    int read(String input, int start);
}
