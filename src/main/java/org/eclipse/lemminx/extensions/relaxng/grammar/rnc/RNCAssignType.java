/*
 * Three assignment kinds for a define; RNCDefine starts with ASSIGN.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

public enum RNCAssignType {
	ASSIGN,
	CHOICE,
	INTERLEAVE
}
