/*
 * The answer a Step gives DisplayWorker's queue loop: Break ends the loop, and anything else keeps
 * it taking entries.
 */
package app.cycling.core;

public enum LoopAction {
    Break,
    Continue
}
