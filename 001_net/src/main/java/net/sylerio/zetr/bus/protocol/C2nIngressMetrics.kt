/*
 * Declares an empty public interface for ingress metrics, with no members.
 */
package net.sylerio.zetr.bus.protocol

public interface C2nIngressMetrics
