/*
 * Supplies the license table's columns; implementations are serializable so they can be stored
 * with Wicket page state.
 */
package org.talleto.addon.license.ui.build;

import java.io.Serializable;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.talleto.addon.model.license.ModuleLicenseModelWicket;

/**
 * Defines the columns of the licenses table.
 */
public interface LicensesTableColumns extends Serializable {

    List<IColumn<ModuleLicenseModelWicket>> getColumns();

}
