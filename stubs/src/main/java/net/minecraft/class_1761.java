// Stand-in for the host's ItemGroup (Minecraft 1.20.1): a creative tab and the items it lists.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class class_1761 {
	private final class_2561 displayName;
	private final EntryCollector entries;

	private class_1761(class_2561 displayName, EntryCollector entries) {
		this.displayName = displayName; this.entries = entries;
	}

	public class_2561 getDisplayName() { return displayName; }
	/** The items that the tab lists, in the order its collector adds them. */
	public List<class_1792> getDisplayItems() {
		List<class_1792> items = new ArrayList<>();
		entries.accept(null, items::add);
		return items;
	}

	public static class Builder {
		private class_2561 displayName;
		private EntryCollector entries = (context, e) -> {};

		public Builder method_47317(EntryCollector entries) { this.entries = entries; return this; } // entries
		/**
		 * The icon is dropped in this stub; in Minecraft the tab shows this stack.
		 */
		public Builder method_47320(Supplier<class_1799> icon) { return this; } // icon
		public Builder method_47321(class_2561 displayName) { this.displayName = displayName; return this; } // displayName
		public class_1761 method_47324() { return new class_1761(displayName, entries); } // build
	}

	public interface Entries {
		void method_45421(class_1792 item); // add
	}

	public interface EntryCollector {
		void accept(Object displayContext, Entries entries);
	}
}
