package com.bravazo.picfolio;

import androidx.annotation.Nullable;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import okhttp3.CacheControl;
import okhttp3.Call;

/**
 * Media3 HTTP factory that builds a new OkHttpDataSource on each call. The data source uses the
 * fixed user agent, cache control and listener given here, plus the base factory's default request
 * properties.
 */
@SuppressWarnings("deprecation")
@Deprecated
public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {

  private final Call.Factory callFactory;
  private final @Nullable String userAgent;
  private final @Nullable
  TransferListener listener;
  private final @Nullable CacheControl cacheControl;

  /**
   * @param callFactory A call factory for the requests.
   */
  public OkHttpDataSourceFactory(Call.Factory callFactory) {
    this(callFactory, null);
  }

  /**
   * @param callFactory A call factory for the requests.
   * @param userAgent   The user agent that will be used, or {@code null}.
   */
  public OkHttpDataSourceFactory(Call.Factory callFactory, @Nullable String userAgent) {
    // The cast picks the TransferListener overload. A bare null would match both the
    // TransferListener and the CacheControl constructors.
    this(callFactory, userAgent, (TransferListener) null);
  }

  /**
   * @param callFactory  A call factory for the requests.
   * @param userAgent    The user agent that will be used, or {@code null}.
   * @param cacheControl An optional {@link CacheControl} for setting the Cache-Control header.
   */
  public OkHttpDataSourceFactory(
          Call.Factory callFactory, @Nullable String userAgent, @Nullable CacheControl cacheControl) {
    // No listener is set, so data sources from this factory report no transfers.
    this(callFactory, userAgent, null, cacheControl);
  }

  /**
   * @param callFactory A call factory for the requests.
   * @param userAgent   The user agent that will be used, or {@code null}.
   * @param listener    An optional listener.
   */
  public OkHttpDataSourceFactory(
          Call.Factory callFactory, @Nullable String userAgent, @Nullable TransferListener listener) {
    this(callFactory, userAgent, listener, null);
  }

  /**
   * @param callFactory  A call factory for the requests.
   * @param userAgent    The user agent that will be used, or {@code null}.
   * @param listener     An optional listener.
   * @param cacheControl An optional {@link CacheControl} for setting the Cache-Control header.
   */
  public OkHttpDataSourceFactory(
          Call.Factory callFactory,
          @Nullable String userAgent,
          @Nullable TransferListener listener,
          @Nullable CacheControl cacheControl) {
    this.callFactory = callFactory;
    this.userAgent = userAgent;
    this.listener = listener;
    this.cacheControl = cacheControl;
  }


  @Override
  protected OkHttpDataSource createDataSourceInternal(
          HttpDataSource.RequestProperties defaultRequestProperties) {
    OkHttpDataSource dataSource =
            new OkHttpDataSource.Factory(callFactory).setUserAgent(userAgent).setCacheControl(cacheControl).setDefaultRequestProperties(defaultRequestProperties.getSnapshot()).createDataSource();
    // The same listener instance is attached to every data source this factory creates.
    if (listener != null) {
      dataSource.addTransferListener(listener);
    }
    return dataSource;
  }

}
