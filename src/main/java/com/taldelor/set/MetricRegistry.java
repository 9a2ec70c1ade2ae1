package com.taldelor.set;

import java.util.HashMap;
import java.util.Map;

/**
 * Named counters shared between the recording thread and the UI thread.
 */
public class MetricRegistry {

	private static final Map<String, Metric> metrics = new HashMap<String, Metric>();

	/**
	 * Creates the metric on first use, so a name always gives the same instance.
	 */
	public static synchronized Metric getMetric(String name) {
		Metric metric = metrics.get(name);
		if (metric == null) {
			metric = new Metric();
			metrics.put(name, metric);
		}
		return metric;
	}

	public static class Metric {
		private volatile Object value;

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		/**
		 * Back to no value; getValue then returns null.
		 */
		public void reset() {
			value = null;
		}
	}
}
