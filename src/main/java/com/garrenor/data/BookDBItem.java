/*
 * Plain data holder with public fields for a path, size, positions and order.
 */
package com.garrenor.data;

public class BookDBItem
{
    public String path;
    public float size;
    public int position;
    public float startPos;
    public int txtOrder;
}
