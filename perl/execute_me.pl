#!/usr/bin/perl
# The script that SHAMUJob.main and ScheduleTester run: prints its arguments and the time it ran.
use strict;
use warnings;

print "execute_me.pl args: @ARGV ran at " . localtime() . "\n";
exit 0;
