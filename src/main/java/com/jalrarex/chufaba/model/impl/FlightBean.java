/*
 * Serializable record of one flight's status, held entirely as public string fields: departure and
 * arrival city, code, airport, terminal, and scheduled, estimated and actual times, plus the
 * flight number, airline, state and rate. LocationTransport.updateData copies the number, airline,
 * cities, airports and scheduled times from it.
 */
package com.jalrarex.chufaba.model.impl;

import java.io.Serializable;
import java.util.List;

public class FlightBean implements Serializable {
    public String AirLine;
    public String arrActual;
    public String arrCity;
    public String arrCode;
    public String arrEstimated;
    public String arrPort;
    public String arrScheduled;
    public String arrTerminal;
    public List<?> codeShares;
    public String depActual;
    public String depCity;
    public String depCode;
    public String depEstimated;
    public String depPort;
    public String depScheduled;
    public String depTerminal;
    public String flightNo;
    public String flightState;
    public String rate;
}
