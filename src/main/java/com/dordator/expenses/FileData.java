/*
 * Mutable holder for a file name, note text, coordinates and a cell identifier.
 */
package com.dordator.expenses;

public class FileData
{
    String filename;
    boolean oop;
    String notestring;
    String lat;
    String lon;
    CellID cid;
    public FileData(){}
}
