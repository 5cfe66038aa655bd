// Stand-in for DataFixerUpper's Either, for running this mod here.
package com.mojang.datafixers.util;

import java.util.Optional;

public final class Either<L, R> {
	private final L left;

	private Either(L left, R right) { this.left = left; }

	public Optional<L> left() { return Optional.ofNullable(left); }
}
