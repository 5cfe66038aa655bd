// Stand-in for the host's ClientPlayNetworkHandler (Minecraft 1.20.1): the client's side of the connection.
package net.minecraft;

public class ClientPlayNetworkHandler {}
