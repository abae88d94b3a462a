/*
 * Carries the context and bound service from AlarmUpdateService to the refresh task.
 */
package it.lannorio.fastnewsreader.service;

import android.content.Context;

public class FetchDataAndUpdateWidgetsParams {
    Context ctxt;
    BackgroundService bgService;
}
