/*
 * Type token for List<Column>, passed to JsonKit.parse when reading column JSON.
 */
package app.core;

import com.google.gson.reflect.TypeToken;
import com.velsavan.domain.model.Column;

import java.util.List;

final class ColumnListType extends TypeToken<List<Column>> {
}
