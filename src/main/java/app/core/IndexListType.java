/*
 * Type token for List<Index>, passed to JsonKit.parse when reading index JSON.
 */
package app.core;

import com.google.gson.reflect.TypeToken;
import com.velsavan.domain.model.Index;

import java.util.List;

final class IndexListType extends TypeToken<List<Index>> {
}
