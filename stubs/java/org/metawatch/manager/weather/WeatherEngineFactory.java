// Stand-in for MetaWatch Manager's WeatherEngineFactory: hands out the one weather engine.
package org.metawatch.manager.weather;

public class WeatherEngineFactory {
	private static final WeatherEngine ENGINE = new WeatherEngine();

	public static WeatherEngine getEngine() {
		return ENGINE;
	}
}
