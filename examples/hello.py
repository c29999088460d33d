print("hello from QPython")
