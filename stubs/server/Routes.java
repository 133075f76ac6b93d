/*
 * Stand-in: the request table of the local replacement server (server.BookServer); each answer is
 * made from the catalogue in stubs/server/data/ and the request.
 */
package server;

class Routes {
	static BookServer.Res answer(BookServer.Req r) {
		return null;
	}
}
