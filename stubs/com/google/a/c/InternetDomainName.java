// Stand-in for the obfuscated Guava InternetDomainName (com.google.common.net.InternetDomainName),
// whose fields the code reads directly; it hands on to Guava's public-suffix list.
package com.google.a.c;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.AbstractList;
import java.util.List;

public final class InternetDomainName {

    /** Joins domain parts with dots. */
    public static final Joiner DOT_JOINER = Joiner.on('.');

    /** The normalized domain name, e.g. "www.example.com". */
    public final String name;

    /** The parts of the name, e.g. [www, example, com]. */
    public final Parts parts;

    /** Index in parts where the public suffix starts: -1 when none, 0 when the whole name is one. */
    public final int publicSuffixIndex;

    private InternetDomainName(com.google.common.net.InternetDomainName domain) {
        name = domain.toString();
        parts = new Parts(domain.parts());
        publicSuffixIndex = domain.hasPublicSuffix()
                ? domain.parts().size() - domain.publicSuffix().parts().size() : -1;
    }

    /** InternetDomainName.from(String); throws IllegalArgumentException for an invalid name. */
    public static InternetDomainName from(String domain) {
        return new InternetDomainName(com.google.common.net.InternetDomainName.from(domain));
    }

    /** The ImmutableList of parts, with subList under its obfuscated name. */
    public static final class Parts extends AbstractList<String> {
        private final ImmutableList<String> list;

        Parts(ImmutableList<String> list) {
            this.list = list;
        }

        /** ImmutableList.subList(from, to) */
        public List<String> a(int fromIndex, int toIndex) {
            return list.subList(fromIndex, toIndex);
        }

        @Override
        public String get(int index) {
            return list.get(index);
        }

        @Override
        public int size() {
            return list.size();
        }
    }
}
