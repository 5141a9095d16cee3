package com.lanlazo.kohlrabi.util.base;

/**
 * Holds no data of its own; matches hands this object to the Matcher given at construction.
 */
public class ItemPredicate {
	
	private Matcher matcher;
	
	public ItemPredicate(Matcher m) {
		matcher = m;
	}
	
	public final boolean matches() {	// override 금지
		return matcher.matches(this);
	}

	public interface Matcher {
		/**
		 * <p>해당 item을 받아 조건에 만족하면 true를, 아니면 false를 반환한다.</p>
		 * @param item	ItemPredicate 객체
		 * @return	조건 결과
		 */
		boolean matches(ItemPredicate item);
	}

	public interface OnSelectListener extends Matcher {
		boolean onSelect(ItemPredicate item);

		@Override
		default boolean matches(ItemPredicate item) {
			return onSelect(item);
		}
	}

}
