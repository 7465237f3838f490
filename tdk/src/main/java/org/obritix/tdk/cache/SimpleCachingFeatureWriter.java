package org.obritix.tdk.cache;

import java.io.IOException;

import org.geotools.data.FeatureWriter;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Simple implementation of a CachingFeatureWriter.
 * <p>
 * Basic implementation of a FeatureWriter with a feature cache. Writes are
 * passed to the wrapped writer and mirrored in the cacher.
 * </p>
 * <p>
 * Note that these caching layers should be used only when the wrapped feature
 * source doesn't have a similar behavior.
 * </p>
 */
public class SimpleCachingFeatureWriter implements
    CachingFeatureWriter<SimpleFeatureType, SimpleFeature> {

  private FeatureWriter<SimpleFeatureType, SimpleFeature> _writer;
  private FeatureCacher<SimpleFeatureType, SimpleFeature> _cacher;
  private SimpleFeature _currentFeature;
  /**
   * True when the current feature was produced past the end of the wrapped writer, i.e. it is a
   * new feature. Decides whether write() adds or updates it in the cacher.
   */
  boolean _insert = false;


  /**
   * Constructs a simple caching feature writer based on an existing one.
   *
   * @param writer the existing feature writer
   * @param cacher the cacher that holds the cached features
   */
  public SimpleCachingFeatureWriter(
      FeatureWriter<SimpleFeatureType, SimpleFeature> writer,
      FeatureCacher<SimpleFeatureType, SimpleFeature> cacher) {

    if (writer == null) {
      throw new IllegalArgumentException("writer can't be null");
    }
    if (cacher == null) {
      throw new IllegalArgumentException("cacher can't be null");
    }

    _writer = writer;
    _cacher = cacher;
  }

  /**
   * Closing does not touch the cacher. Writes already mirrored stay cached.
   */
  public void close() throws IOException {
    _writer.close();
  }
  public SimpleFeatureType getFeatureType() {
    return _writer.getFeatureType();
  }
  public boolean hasNext() throws IOException {
    return _writer.hasNext();
  }

  /**
   * hasNext must be checked before advancing the wrapped writer, because afterwards it would
   * describe the following position.
   */
  public SimpleFeature next() throws IOException {
    // past the last feature, next() yields a new feature to be inserted
    if (!hasNext()) {
      _insert = true;
    } else {
      _insert = false;
    }
    _currentFeature = _writer.next();
    return _currentFeature;
  }

  public void remove() throws IOException {
    _writer.remove();
    // The wrapped writer removes first, so if it throws the cacher is left unchanged.
    _cacher.remove(_currentFeature);
  }
  public void write() throws IOException {
    // Writing to the wrapped writer first means the cacher mirrors only writes that succeeded.
    _writer.write();

    if (_insert) {
      _cacher.add(_currentFeature);
    } else {
      _cacher.update(_currentFeature);
    }
  }
}
