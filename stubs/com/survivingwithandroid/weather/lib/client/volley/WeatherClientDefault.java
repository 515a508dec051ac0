/*
 * Stand-in for weatherlib's volley client, which no package registry here serves. It hands all the
 * work on to the served OkHttp client of the same library (weatherlib_okhttpclient) and adds
 * nothing of its own.
 */
package com.survivingwithandroid.weather.lib.client.volley;

import com.survivingwithandroid.weather.lib.client.okhttp.WeatherDefaultClient;

public class WeatherClientDefault extends WeatherDefaultClient {
}
