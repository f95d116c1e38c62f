The last wave of this stage!
