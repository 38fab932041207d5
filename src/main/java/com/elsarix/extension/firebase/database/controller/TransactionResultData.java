/*
 * Mutable holder whose value and priority both start as null.
 */
package com.elsarix.extension.firebase.database.controller;

/**
 * The value and priority that a successful transaction step writes.
 */
public class TransactionResultData
{
	public Object value    = null;
	public String priority = null;
}
