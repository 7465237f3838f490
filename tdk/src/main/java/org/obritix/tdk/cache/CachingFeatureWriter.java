package org.obritix.tdk.cache;

import org.geotools.data.FeatureWriter;
import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;

/**
 * Specification for a feature writer that wraps another writer and pre-fills a
 * cache after a request is made.
 * <br>
 * The writer is expected to participate on the describe-write model. That is:
 * <pre>
 * CachingFeatureWriter dw = ...
 *      
 * while(dw.hasNext()){
 *  F feature = dw.next();
 *  ... do something, then decide if changes should be saved or not
 *  dw.write(); //save changes
 *      
 *  //OR
 *      
 *  dw.remove();//remove feature instead of changing it
 *  //OR
 *      
 *  //Use nothing, feature will not be changed
 *  dw.close();
 * }
 * </pre>
 * 
 * @param <T>
 *            the FeatureType
 * @param <F>
 *            the Feature
 */
public interface CachingFeatureWriter<T extends FeatureType, F extends Feature>
        extends FeatureWriter<T, F> {

}
