/*
 * Implements C2nIngressMetrics without overriding anything, so every behavior comes from that
 * interface's own defaults.
 */
package net.sylerio.zetr.bus.protocol

object NoopC2nIngressMetrics : C2nIngressMetrics
