/*
 * Declares an empty class with no fields or methods.
 */
package com.prinono.biochemical.utils.motor;

public class MotorResetQueue {
}
