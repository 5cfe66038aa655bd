// Stand-in for DataFixerUpper's Either, for running this mod here.
package com.mojang.datafixers.util;

import java.util.Optional;

public abstract class Either<L, R> {
	public abstract Optional<L> left();
}
