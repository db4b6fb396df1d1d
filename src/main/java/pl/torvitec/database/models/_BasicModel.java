package pl.torvitec.database.models;

/**
 * Basic model class. Can be extended to suit developer needs.
 *
 */
public class _BasicModel extends Model{


}
