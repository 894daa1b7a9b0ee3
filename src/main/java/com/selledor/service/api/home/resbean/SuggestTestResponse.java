package com.selledor.service.api.home.resbean;

/**
 * Answer of the unused suggest_tests call; nothing reads it.
 */
public class SuggestTestResponse {
}
