/*
 * Declares an empty class with no fields or methods.
 */
package com.solvebex.lasosalon;

public class Utils 
{
}
