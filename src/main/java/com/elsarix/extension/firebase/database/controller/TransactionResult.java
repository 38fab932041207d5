/*
 * Holds whether a transaction step aborts and, if not, the data it writes.
 */
package com.elsarix.extension.firebase.database.controller;

/**
 * The ActionScript side's answer to one doTransaction step.
 */
public class TransactionResult
{
	public boolean               shouldAbort = false;
	public TransactionResultData resultData  = null;
}
