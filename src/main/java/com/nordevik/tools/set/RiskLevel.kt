package com.nordevik.tools.set

/** 风险等级，由低到高。 */
enum class RiskLevel { SAFE, SUSPICIOUS, HIGH, CRITICAL }
