package com.dordator.expenses;

/**
 * The mobile cell a receipt was recorded in (FileData.cid).
 */
public class CellID
{
    int cellId;
    int lac;
    public CellID(){}
}
