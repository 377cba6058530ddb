package com.lanbelor.arr.db.bean.REMOVEME;

/**
 * A fruit of the demo: a color and a weight.
 */
public class Apple {
	private final String color;
	private final int weight;

	public Apple(String color, int weight) {
		this.color = color;
		this.weight = weight;
	}

	@Override
	public String toString() {
		return "Apple [color=" + color + ", weight=" + weight + "]";
	}
}
