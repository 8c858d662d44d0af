package mellevex.lists;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.util.IMProperties;

/**
 * A user's list settings (its fields and sorts), kept in a .rec file.
 */
public class GenericUserList {

    /**
     * @param listType  the kind of list, 0 the worklist
     */
    public static String getListFileName(int listType, String user, String name) {
        // Example: listType 0, user u1, name main gives USERS_DATA/u1/lists/0/main.rec.
        return IMEnv.getEnv("USERS_DATA") + "/" + user + "/lists/" + listType + "/" + name + ".rec";
    }

    /**
     * Keeps the request's list fields (cFields) and sorts (cSorts), one a line, in the file.
     */
    public static void saveSimple(IMRequest imReq, String fileName) {
        IMProperties props = new IMProperties();
        // Read first so keys other than fields and sorts survive the write.
        props.recRead(fileName);
        for (String key : new String[] {"fields", "sorts"}) {
            String[] values = imReq.digUpVals(key.equals("fields") ? "cFields" : "cSorts");
            // A missing or empty parameter removes the stored key instead of storing an empty
            // value.
            if (values == null || values.length == 0)
                props.remove(key);
            else
                props.setProperty(key, String.join("\n", values));
        }
        props.recWrite(fileName);
    }
}
