/*
 * A command that carries no data; toString returns only a fixed class name.
 */
package com.melnenix.echos.server.api.domain.service.command.type;

import com.melnenix.echos.server.api.domain.service.command.Command;

public class CompactLocalRepositoryCmd extends Command {

    @Override
    public String toString() {
        return "CompactLocalRepositoryCmd";
    }

}
