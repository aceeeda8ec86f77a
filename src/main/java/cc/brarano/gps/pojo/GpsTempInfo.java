/*
 * Declares an empty class with no fields or methods.
 */
package cc.brarano.gps.pojo;

public class GpsTempInfo
{
}
