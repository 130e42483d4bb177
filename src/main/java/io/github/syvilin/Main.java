/*
 * Entry point that hands control to the import scanner.
 */
package io.github.syvilin;

public class Main {

    public static void main(String[] args) {
        ImportScanner.run();
    }
}
