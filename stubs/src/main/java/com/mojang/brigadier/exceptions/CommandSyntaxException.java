// Stand-in for brigadier's CommandSyntaxException, for running this mod here.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(String message) { super(message); }
}
