/*
 * Builds a "$timer" command from three space-separated arguments, ending with a carriage return.
 */
package com.belrero.roverble;

public class TimerCommand
{
    public static String build(String t1, String t2, String t3)
    {
        return "$timer " + t1 + " " + t2 + " " + t3 + "\r";
    }
}
