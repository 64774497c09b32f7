package com.branovex.android.network;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Map;

/**
 * An extension to the {@link DataSource.Factory} that allows to set query params and headers
 * that are added to requests that originate from this data source factory.
 */
public interface HeaderDataSourceFactory extends DataSource.Factory {

    Map<String, String> getQueryParams();

    /**
     * In PlayerDataSourceFactory a null name is ignored and a null value removes an existing
     * entry, as for setRequestProperty.
     */
    void setQueryParam(String name, String value);

    Map<String, String> getRequestProperties();

    void setRequestProperty(String name, String value);

    /**
     * Creates a data source of the given type.
     *
     * @see #createDataSource()
     */
    DataSource createDataSource(int type);
}
