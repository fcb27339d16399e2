/*
 * Common contract of the limiters: filtered items, all items, and position lookups.
 */
package br.com.galnotix.ecumanager.data.limiter;

import java.util.List;

public interface LimiterBase {

    List<LimiterItem> getItens();

    List<LimiterItem> getTodosItens();

    int findLimitPosition(double valorEncontrado);

    int getFinalPosition();
}
