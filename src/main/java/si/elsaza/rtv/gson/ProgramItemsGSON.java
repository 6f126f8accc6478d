package si.elsaza.rtv.gson;

/**
 * @Description Class JSON objects prepesenting via GSON
 */
public class ProgramItemsGSON {

}
