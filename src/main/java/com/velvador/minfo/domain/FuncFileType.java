/*
 * Three plain constants, NULL, ADD and UPDATE, carrying no fields.
 */
package com.velvador.minfo.domain;

public enum FuncFileType {
	NULL,
	ADD,
	UPDATE;
}
