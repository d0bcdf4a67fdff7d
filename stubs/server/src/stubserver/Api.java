// Stand-in for the app's backend server (HTTP API + XMPP): the pieces one API method works with.
// A method gets a Call (the posted form, the uploaded files, the signed-in user) and returns the
// map that the server sends as {"ok":true,...}, or a Download, or throws Api.Error, which the
// server sends as {"ok":false,"errco":...,"error":...,"message":...} as KRClient.postAPI reads it.
package stubserver;

import java.util.HashMap;
import java.util.Map;

final class Api {

    private Api() {
    }

    interface Method {
        Object call(Call call) throws Error;
    }

    /** The table of served methods; each area class adds its own (see Accounts.register). */
    static final class Table {
        final Map<String, Method> methods = new HashMap<>();
        final Map<String, Boolean> needsUser = new HashMap<>();

        /** A method that needs a valid auth_token (401 without one). */
        void user(String name, Method method) {
            methods.put(name, method);
            needsUser.put(name, true);
        }

        /** A method that also answers before sign-in. */
        void open(String name, Method method) {
            methods.put(name, method);
            needsUser.put(name, false);
        }
    }

    static final class Error extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final String error;

        Error(int code, String error, String message) {
            super(message);
            this.code = code;
            this.error = error;
        }
    }

    static Error refused(String error, String message) {
        return new Error(400, error, message);
    }

    static Error notFound(String what) {
        return new Error(404, "not_found", "This " + what + " does not exist.");
    }

    static Error forbidden(String message) {
        return new Error(403, "forbidden", message);
    }

    /** An uploaded file of a multipart form. */
    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] data;

        Upload(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** A binary answer (downloadAPI): the client reads the file name from "Attachment-Name". */
    static final class Download {
        final String fileName;
        final String contentType;
        final byte[] data;

        Download(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    static final class Call {
        final StandInServer server;
        final Store store;
        final String method;
        final Map<String, String> params;
        final Map<String, Upload> files;
        final boolean sandbox;
        Store.User user;
        Store.Token token;

        Call(StandInServer server, String method, Map<String, String> params, Map<String, Upload> files, boolean sandbox) {
            this.server = server;
            this.store = server.store;
            this.method = method;
            this.params = params;
            this.files = files;
            this.sandbox = sandbox;
        }

        String param(String name) {
            return params.get(name);
        }

        String param(String name, String fallback) {
            String value = params.get(name);
            return value == null ? fallback : value;
        }

        /** A parameter that must be there and not blank; else the given refusal. */
        String required(String name, String message) throws Error {
            String value = params.get(name);
            if (value == null || value.trim().isEmpty()) throw refused("missing_" + name, message);
            return value.trim();
        }

        boolean bool(String name, boolean fallback) {
            String value = params.get(name);
            if (value == null) return fallback;
            return value.equalsIgnoreCase("true") || value.equals("1");
        }

        /** All files uploaded under this name (an array of files: "files", "files#1", ...), in order. */
        java.util.List<Upload> uploads(String name) {
            java.util.List<Upload> all = new java.util.ArrayList<>();
            for (Upload u = files.get(name); u != null; u = files.get(name + "#" + all.size())) all.add(u);
            return all;
        }

        /** A parameter that the app sends as a JSON string (e.g. "profile", "student"). */
        @SuppressWarnings("unchecked")
        Map<String, Object> object(String name) throws Error {
            String value = params.get(name);
            if (value == null) throw refused("missing_" + name, "The request lacks " + name + ".");
            try {
                return (Map<String, Object>) Json.parse(value);
            } catch (RuntimeException e) {
                throw refused("invalid_" + name, "The request's " + name + " is not valid.");
            }
        }
    }
}
